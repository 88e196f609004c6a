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

public class c_2 {
    public static final int ERR_BRANCH_INVALID_LINK = -113;
    private static final String PREFS = "branch_referral_shared_pref";
    private static c_2 instance;
    private static boolean logging;
    private static int timeout;

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject sessionParams = new JSONObject();
    private String identity;

    private c_2(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Logging on. */
    public static void M() {
        logging = true;
    }

    /** Sets the SDK up for the application. */
    public static c_2 V(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new c_2(context.getApplicationContext());
        }
        return instance;
    }

    /** The request time-out in milliseconds. */
    public static void W0(int milliseconds) {
        timeout = milliseconds;
    }

    public static c_2 c0() {
        return instance;
    }

    /** A session builder for the activity. */
    public static l_2 N0(Activity activity) {
        return new l_2(activity);
    }

    /** The latest session's link data. */
    public JSONObject d0() {
        return sessionParams;
    }

    /** The first session's link data (the install data). */
    public JSONObject Z() {
        try {
            return new JSONObject(prefs.getString("install_params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Sets the user's identity. */
    public void Q0(String userId) {
        identity = userId;
        log("identity " + userId);
    }

    public String getIdentity() {
        return identity;
    }

    /** Logs the user out: the identity is cleared. */
    public void D0() {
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

    private void openSession(Activity activity, Uri link, h_2 callback) {
        if (link != null && link.isOpaque()) {
            if (callback != null) {
                callback.a(null, new f_2("Trouble initializing Branch. The link " + link + " can't be read.", ERR_BRANCH_INVALID_LINK));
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
            callback.a(params, null);
        }
    }

    /** The session callback: link data, or an error. */
    public interface h_2 {
        void a(JSONObject referringParams, f_2 error);
    }

    /** Builds a session for an activity: c sets the callback, d the link; a starts it, b restarts it. */
    public static class l_2 {
        private final Activity activity;
        private h_2 callback;
        private Uri link;

        l_2(Activity activity) {
            this.activity = activity;
        }

        public l_2 c(h_2 callback) {
            this.callback = callback;
            return this;
        }

        public l_2 d(Uri link) {
            this.link = link;
            return this;
        }

        public void a() {
            V(activity).openSession(activity, link, callback);
        }

        /** A new session from the activity's current intent. */
        public void b() {
            Uri data = activity.getIntent() != null ? activity.getIntent().getData() : null;
            V(activity).openSession(activity, link != null ? link : data, callback);
        }
    }
}
