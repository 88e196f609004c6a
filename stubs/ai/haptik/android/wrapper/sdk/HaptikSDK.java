// Stand-in for the Haptik chat SDK (a chat service that can't be reached from here): it is set up
// with a context, and a conversation is opened as a guest or with sign-up data; destroy ends it.
package ai.haptik.android.wrapper.sdk;

import android.content.Context;
import android.util.Log;

import ai.haptik.android.wrapper.sdk.model.InitData;
import ai.haptik.android.wrapper.sdk.model.SignupData;

public final class HaptikSDK {
    public static final HaptikSDK INSTANCE = new HaptikSDK();

    private Context context;
    private String conversation;

    private HaptikSDK() {}

    public void init(Context context, InitData initData) {
        this.context = context;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void loadGuestConversation() {
        open("guest");
    }

    public void loadConversation(SignupData signupData) {
        open(signupData.getSignupType() + ":" + signupData.getAuthId());
    }

    /** The conversation now open, or null. */
    public String getConversation() {
        return conversation;
    }

    public void destroy() {
        context = null;
        conversation = null;
    }

    private void open(String who) {
        if (context == null) {
            throw new IllegalStateException("HaptikSDK.init was not called");
        }
        conversation = who;
        Log.i("HaptikSDK", "conversation opened for " + who);
    }
}
