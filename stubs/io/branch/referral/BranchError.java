// Stand-in for Branch's session error: a code and a message.
package io.branch.referral;

public class BranchError {
    private final int code;
    private final String message;

    public BranchError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
