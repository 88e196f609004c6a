// Stand-in for Haptik's set-up options.
package ai.haptik.android.wrapper.sdk.model;

public class InitData {
    private boolean noHeader;

    public void setNoHeader(boolean noHeader) {
        this.noHeader = noHeader;
    }

    public boolean getNoHeader() {
        return noHeader;
    }
}
