// Stand-in for Haptik's sign-up data of a signed-in conversation.
package ai.haptik.android.wrapper.sdk.model;

public class SignupData {
    private String authCode;
    private String authId;
    private String signupType;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public void setSignupType(String signupType) {
        this.signupType = signupType;
    }

    public String getAuthId() {
        return authId;
    }

    public String getSignupType() {
        return signupType;
    }
}
