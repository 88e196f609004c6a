/*
 * Couples a status code and message with a list of UPI apps. The list starts empty and is returned
 * directly, so whoever builds the response fills it through getAppsList.
 */
package com.belbevel.android.payment.model.response;

import com.belbevel.android.payment.model.request.UPIDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The UPI apps the merchant can be paid through on this device; status code "0" means the list
 * could be made.
 */
public class UPIIntentResponse {

    private String statusCode;
    private String statusMessage;
    private List<UPIDTO> appsList = new ArrayList<>();

    public UPIIntentResponse(String statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getStatusCode() { return statusCode; }

    public String getStatusMessage() { return statusMessage; }

    public List<UPIDTO> getAppsList() { return appsList; }
}
