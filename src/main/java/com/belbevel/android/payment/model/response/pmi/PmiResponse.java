/*
 * Holds merchant details, banks and UPI handlers with no setters, so the values come from outside.
 * The error code and description start as empty strings rather than null, so callers can compare
 * them without a null check. Banks and upiHandlers, by contrast, may be null.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;
import java.util.List;

/**
 * Payment-method info of a merchant: its name and category code, its banks by kind and its UPI
 * handlers. An error code other than empty means the gateway could not give it.
 */
public class PmiResponse implements Serializable {

    private String merchantName;
    private String merchantCategoryCode;
    private Banks banks;
    private List<UpiHandler> upiHandlers;
    private String errorCode = "";
    private String errorDesc = "";

    public String getMerchantName() { return merchantName; }

    public String getMerchantCategoryCode() { return merchantCategoryCode; }

    public Banks getBanks() { return banks; }

    public List<UpiHandler> getUpiHandlers() { return upiHandlers; }

    public String getErrorCode() { return errorCode; }

    public String getErrorDesc() { return errorDesc; }
}
