// Stand-in for the Branch deep-link SDK (its servers can't be reached from here). A session's link
// data is read from the link that opened the activity: "~referring_link" and each query parameter,
// with "+clicked_branch_link" and "+is_first_session"; the first session's data is kept (in the
// app's preferences) as the install data. An opaque link such as mailto:x can't be read: the
// session calls back with an error.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    public static final int ERR_BRANCH_INVALID_LINK = -113;
    private static final String PREFS = "branch_referral_shared_pref";
    private static Branch instance;
    private static boolean logging;
    private static long timeout;

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject sessionParams = new JSONObject();
    private String identity;

    private Branch(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Logging on. */
    public static void enableLogging() {
        logging = true;
    }

    /** Sets the SDK up for the application. */
    public static Branch getAutoInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Branch(context.getApplicationContext());
        }
        return instance;
    }

    /** How long to wait for the Play Store's install referrer, in milliseconds. */
    public static void setPlayStoreReferrerCheckTimeout(long milliseconds) {
        // The value is only stored: no session here waits for an install referrer, while the SDK
        // waits up to this long for the Play Store's referrer on the first session.
        timeout = milliseconds;
    }

    public static Branch getInstance() {
        return instance;
    }

    /** A session builder for the activity. */
    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    /** The latest session's link data. */
    public JSONObject getLatestReferringParams() {
        return sessionParams;
    }

    /** The first session's link data (the install data). */
    public JSONObject getFirstReferringParams() {
        try {
            return new JSONObject(prefs.getString("install_params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Sets the user's identity. */
    public void setIdentity(String userId) {
        identity = userId;
        log("identity " + userId);
    }

    public String getIdentity() {
        return identity;
    }

    /** Logs the user out: the identity is cleared. */
    public void logout() {
        identity = null;
        log("logout");
    }

    static void log(String message) {
        if (logging) {
            Log.i("BranchSDK", message);
        }
    }

    public void recordEvent(JSONObject event) {
        String events = prefs.getString("events", "");
        prefs.edit().putString("events", events + event + "\n").apply();
        log("event " + event);
    }

    /** Every event recorded, one JSON a line. */
    public String getEvents() {
        return prefs.getString("events", "");
    }

    private void openSession(Activity activity, Uri link, BranchReferralInitListener callback) {
        if (link != null && link.isOpaque()) {
            if (callback != null) {
                callback.onInitFinished(null, new BranchError("Trouble initializing Branch. The link " + link + " can't be read.", ERR_BRANCH_INVALID_LINK));
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            boolean firstSession = !prefs.contains("install_params");
            params.put("+clicked_branch_link", link != null);
            params.put("+is_first_session", firstSession);
            if (link != null) {
                params.put("~referring_link", link.toString());
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
            }
            if (firstSession) {
                prefs.edit().putString("install_params", params.toString()).apply();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sessionParams = params;
        log("session " + params);
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
    }

    /** The session callback: link data, or an error. */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /** Builds a session for an activity: the callback, the link; init starts it, reInit restarts it. */
    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri link;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri link) {
            this.link = link;
            return this;
        }

        public void init() {
            getAutoInstance(activity).openSession(activity, link, callback);
        }

        /** A new session from the activity's current intent. */
        public void reInit() {
            Uri data = activity.getIntent() != null ? activity.getIntent().getData() : null;
            getAutoInstance(activity).openSession(activity, link != null ? link : data, callback);
        }
    }
}
