// Stand-in for Branch's session error: a code and a message.
package io.branch.referral;

public class f_2 {
    private final int code;
    private final String message;

    public f_2(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
