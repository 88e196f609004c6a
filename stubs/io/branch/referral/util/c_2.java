// Stand-in for a Branch event: a name, a description, a transaction id and custom data, recorded
// by the SDK stand-in when logged.
package io.branch.referral.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class c_2 {
    private final JSONObject event = new JSONObject();
    private final JSONObject customData = new JSONObject();

    public c_2(String name) {
        put(event, "name", name);
    }

    /** The description. */
    public c_2 i(String description) {
        put(event, "description", description);
        return this;
    }

    /** The transaction id. */
    public c_2 j(String transactionId) {
        put(event, "transaction_id", transactionId);
        return this;
    }

    /** A custom data entry. */
    public c_2 f(String key, String value) {
        put(customData, key, value);
        return this;
    }

    /** Logs the event. */
    public boolean h(Context context) {
        put(event, "custom_data", customData);
        io.branch.referral.c_2.V(context).recordEvent(event);
        return true;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
