/*
 * Parses the UPI options map into package-visible fields read by BelbevelPlugin.applyUpiDetails.
 */
package com.obledex.pods.payment;

import java.util.HashMap;

public class UpiParams {

    String upiType;
    String vpaId;
    String packageName;
    String timeout;
    int intentCode;
    int collectCode;

    UpiParams(HashMap<String, Object> args) {
        this.upiType = (String) args.get("upiPaymetType");
        this.packageName = (String) args.get("packageName");
        this.vpaId = (String) args.get("vpaId");
        this.timeout = (String) args.get("upiTimeout");

        // The codes must arrive as Integer. An absent or null key leaves 0, which applyUpiDetails
        // treats as keeping its default token.
        this.collectCode = 0;
        if (args.get("upiCollectCode") != null) {
            this.collectCode = (int) args.get("upiCollectCode");
        }

        this.intentCode = 0;
        if (args.get("upiIntentCode") != null) {
            this.intentCode = (int) args.get("upiIntentCode");
        }
    }
}
