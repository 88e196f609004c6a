// Stand-in for a Branch event: a name, a description, a transaction id and custom data, recorded
// by the SDK stand-in when logged.
package io.branch.referral.util;

import android.content.Context;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchEvent {
    private final JSONObject event = new JSONObject();
    private final JSONObject customData = new JSONObject();

    public BranchEvent(String name) {
        put(event, "name", name);
    }

    /** The description. */
    public BranchEvent setDescription(String description) {
        put(event, "description", description);
        return this;
    }

    /** The transaction id. */
    public BranchEvent setTransactionID(String transactionId) {
        put(event, "transaction_id", transactionId);
        return this;
    }

    /** A custom data entry. */
    public BranchEvent addCustomDataProperty(String key, String value) {
        put(customData, key, value);
        return this;
    }

    /** Logs the event. */
    public boolean logEvent(Context context) {
        put(event, "custom_data", customData);
        Branch.getAutoInstance(context).recordEvent(event);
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
