/*
 * Builds one flat map of event fields, logs it, and passes it to
 * PaymentServiceManager.callEventLogRequest, which posts it to the event log path.
 */
package com.belbevel.android.payment.util;

import android.app.Activity;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.service.PaymentServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Records what the customer did on the checkout and how the gateway answered: written to the log
 * and sent to the gateway when a service manager is at hand.
 */
public class EventLogger {

    public static void callEventLogging(String requestType, String action, String label, long responseTimeMillis,
                                        String status, Checkout checkout, String screen, String bankName,
                                        String errorCode, String errorDesc, PaymentServiceManager manager, Activity activity) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("requestType", requestType);
        entry.put("action", action);
        entry.put("label", label);
        entry.put("responseTime", responseTimeMillis);
        entry.put("status", status);
        entry.put("screen", screen);
        entry.put("bankName", bankName);
        entry.put("errorCode", errorCode);
        entry.put("errorDesc", errorDesc);
        // Without a checkout, the merchant and transaction identifiers are left out; with one, its
        // payload, merchant and transaction must all be non-null.
        if (checkout != null) {
            entry.put("merchantCode", checkout.getMerchantRequestPayload().getMerchant().getIdentifier());
            entry.put("merchantTransactionIdentifier", checkout.getMerchantRequestPayload().getTransaction().getIdentifier());
        }
        // Logged only while Constant.showLogs is true.
        Constant.showOutputLog("BelbevelEvent", entry.toString());
        // A null manager still logs locally, so callers can record events without contacting the
        // gateway.
        if (manager != null) {
            manager.callEventLogRequest(entry);
        }
    }
}
