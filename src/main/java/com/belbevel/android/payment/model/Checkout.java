/*
 * Builds one payment request and holds the answer to it. Each setter writes straight into a field
 * of the RequestPayload created with the Checkout, reaching it through nested parts that always
 * exist, so no setter needs a null check. The request object is final and is also handed out by
 * getMerchantRequestPayload, so changes made through that reference and through the setters land
 * in the same place. The response starts null and changes only through setMerchantResponsePayload.
 * The class is Serializable together with both payloads, so request and answer move as one object.
 */
package com.belbevel.android.payment.model;

import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.ResponsePayload;

import java.io.Serializable;

/**
 * One payment: the request the merchant fills through the setters, and the gateway's answer once
 * there is one.
 */
public class Checkout implements Serializable {

    /**
     * Created once with the Checkout and never replaced; the setters below rely on its nested
     * parts existing from the start.
     */
    private final RequestPayload merchantRequestPayload = new RequestPayload();
    /**
     * Null until setMerchantResponsePayload is called, so readers must check it first.
     */
    private ResponsePayload merchantResponsePayload;

    public RequestPayload getMerchantRequestPayload() { return merchantRequestPayload; }

    public ResponsePayload getMerchantResponsePayload() { return merchantResponsePayload; }

    /**
     * Stores the reference as given, and passing null clears an earlier answer.
     */
    public void setMerchantResponsePayload(ResponsePayload merchantResponsePayload) {
        this.merchantResponsePayload = merchantResponsePayload;
    }

    public void setMerchantIdentifier(String identifier) {
        merchantRequestPayload.getMerchant().setIdentifier(identifier);
    }

    /**
     * Always appends and never replaces, so two calls with the same identifier leave two items in
     * the cart. Every value is a string stored without checks or formatting, so an amount typed as
     * "10.00" is kept exactly as "10.00".
     */
    public void addCartItem(String identifier, String amount, String surchargeOrDiscountAmount, String commissionAmount,
                            String sKU, String reference, String description, String providerIdentifier) {
        merchantRequestPayload.getCart().getItem().add(new RequestPayload.Item(identifier, amount,
                surchargeOrDiscountAmount, commissionAmount, sKU, reference, description, providerIdentifier));
    }

    /**
     * Overwrites the method token's empty-string default, and a null argument is stored as null.
     */
    public void setPaymentMethodToken(String token) {
        merchantRequestPayload.getPayment().getMethod().setToken(token);
    }

    public void setPaymentMethodType(String type) {
        merchantRequestPayload.getPayment().getMethod().setType(type);
    }

    /**
     * The instrument fields start null, unlike the method's token and type, which start as empty
     * strings.
     */
    public void setPaymentInstrumentIdentifier(String identifier) {
        merchantRequestPayload.getPayment().getInstrument().setIdentifier(identifier);
    }

    public void setPaymentInstrumentToken(String token) {
        merchantRequestPayload.getPayment().getInstrument().setToken(token);
    }

    public void setPaymentInstrumentExpiryMonth(String month) {
        merchantRequestPayload.getPayment().getInstrument().setExpiryMonth(month);
    }

    public void setPaymentInstrumentExpiryYear(String year) {
        merchantRequestPayload.getPayment().getInstrument().setExpiryYear(year);
    }

    public void setPaymentInstrumentVerificationCode(String code) {
        merchantRequestPayload.getPayment().getInstrument().setVerificationCode(code);
    }

    public void setPaymentInstrumentHolderName(String name) {
        merchantRequestPayload.getPayment().getInstrument().setHolderName(name);
    }

    /**
     * Transaction setters replace one field each. The three flags set near the end keep their
     * defaults (device "S", registration "N", merchant-initiated "N") unless they are set here.
     */
    public void setTransactionIdentifier(String identifier) {
        merchantRequestPayload.getTransaction().setIdentifier(identifier);
    }

    public void setTransactionReference(String reference) {
        merchantRequestPayload.getTransaction().setReference(reference);
    }

    public void setTransactionAmount(String amount) {
        merchantRequestPayload.getTransaction().setAmount(amount);
    }

    public void setTransactionDateTime(String dateTime) {
        merchantRequestPayload.getTransaction().setDateTime(dateTime);
    }

    public void setTransactionType(String type) {
        merchantRequestPayload.getTransaction().setType(type);
    }

    public void setTransactionSubType(String subType) {
        merchantRequestPayload.getTransaction().setSubType(subType);
    }

    public void setTransactionCurrency(String currency) {
        merchantRequestPayload.getTransaction().setCurrency(currency);
    }

    public void setTransactionRequestType(String requestType) {
        merchantRequestPayload.getTransaction().setRequestType(requestType);
    }

    public void setTransactionToken(String token) {
        merchantRequestPayload.getTransaction().setToken(token);
    }

    public void setTransactionDeviceIdentifier(String deviceIdentifier) {
        merchantRequestPayload.getTransaction().setDeviceIdentifier(deviceIdentifier);
    }

    public void setTransactionIsRegistration(String isRegistration) {
        merchantRequestPayload.getTransaction().setIsRegistration(isRegistration);
    }

    public void setTransactionMerchantInitiated(String merchantInitiated) {
        merchantRequestPayload.getTransaction().setMerchantInitiated(merchantInitiated);
    }

    /**
     * Consumer fields start null and stay null unless one of these setters is called.
     */
    public void setConsumerIdentifier(String identifier) {
        merchantRequestPayload.getConsumer().setIdentifier(identifier);
    }

    public void setConsumerEmailID(String emailID) {
        merchantRequestPayload.getConsumer().setEmailID(emailID);
    }

    public void setConsumerMobileNumber(String mobileNumber) {
        merchantRequestPayload.getConsumer().setMobileNumber(mobileNumber);
    }

    public void setConsumerAccountNo(String accountNo) {
        merchantRequestPayload.getConsumer().setAccountNo(accountNo);
    }

    public void setConsumerVPA(String vpa) {
        merchantRequestPayload.getConsumer().setVpa(vpa);
    }

    /**
     * The timeout is kept as text, and this class enforces no unit or range on it.
     */
    public void setMerchantAdditionalParamsUpiTimeout(String upiTimeout) {
        merchantRequestPayload.getMerchantAdditionalParams().setUpiTimeout(upiTimeout);
    }

    /**
     * Keeps the caller's UPIDTO object itself, so later changes to it show in the request. Its
     * Drawable is transient and does not survive serialization.
     */
    public void setMerchantAdditionalParamsUPIDTO(UPIDTO upiDto) {
        merchantRequestPayload.getMerchantAdditionalParams().setUpiDto(upiDto);
    }
}
