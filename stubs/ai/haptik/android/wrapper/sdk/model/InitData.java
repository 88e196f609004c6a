// Stand-in for Haptik's set-up options (the stand-in shows no chat screen, so it has no header to hide).
package ai.haptik.android.wrapper.sdk.model;

public class InitData {
    public void setNoHeader(boolean noHeader) {
    }
}
