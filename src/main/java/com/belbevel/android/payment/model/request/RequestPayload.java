/*
 * Forms a tree of parts, each created eagerly by a field initializer and never replaced, since no
 * part has a setter. Every getter returns the live object, and callers such as Checkout change it
 * in place through chained getters. Every class in the tree is Serializable, so the filled request
 * moves as one object. Defaults differ by part: the method's token and type start as empty
 * strings, three transaction flags start with fixed letters, and every other string starts null.
 */
package com.belbevel.android.payment.model.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The merchant's request as the gateway receives it (sent as JSON). Checkout fills it through its
 * setters; every part exists from the start, so readers never meet a missing part.
 */
public class RequestPayload implements Serializable {

    /**
     * Each part is made once here, so a reference obtained earlier through a getter stays valid
     * for the life of the request.
     */
    private Merchant merchant = new Merchant();
    private Cart cart = new Cart();
    private Payment payment = new Payment();
    private Transaction transaction = new Transaction();
    private Consumer consumer = new Consumer();
    private MerchantAdditionalParams merchantAdditionalParams = new MerchantAdditionalParams();

    public Merchant getMerchant() { return merchant; }

    public Cart getCart() { return cart; }

    public Payment getPayment() { return payment; }

    public Transaction getTransaction() { return transaction; }

    public Consumer getConsumer() { return consumer; }

    public MerchantAdditionalParams getMerchantAdditionalParams() { return merchantAdditionalParams; }

    /**
     * Holds only the merchant identifier, which stays null until it is set.
     */
    public static class Merchant implements Serializable {
        private String identifier;

        public String getIdentifier() { return identifier; }

        public void setIdentifier(String identifier) { this.identifier = identifier; }
    }

    /**
     * Starts as an empty ArrayList, and getItem returns that list itself, so adding to or clearing
     * the result changes the request.
     */
    public static class Cart implements Serializable {
        private List<Item> item = new ArrayList<>();

        public List<Item> getItem() { return item; }
    }

    /**
     * One cart line whose values are all set by the constructor, with no setters. Only identifier
     * and amount have getters; the other six values are kept for the serialized request.
     */
    public static class Item implements Serializable {
        private String identifier;
        private String amount;
        private String surchargeOrDiscountAmount;
        private String commissionAmount;
        private String sKU;
        private String reference;
        private String description;
        private String providerIdentifier;

        /**
         * All parameters are strings, so swapping two of them, such as amount and
         * surchargeOrDiscountAmount, still compiles but stores the values in the wrong fields.
         */
        public Item(String identifier, String amount, String surchargeOrDiscountAmount, String commissionAmount,
                    String sKU, String reference, String description, String providerIdentifier) {
            this.identifier = identifier;
            this.amount = amount;
            this.surchargeOrDiscountAmount = surchargeOrDiscountAmount;
            this.commissionAmount = commissionAmount;
            this.sKU = sKU;
            this.reference = reference;
            this.description = description;
            this.providerIdentifier = providerIdentifier;
        }

        public String getIdentifier() { return identifier; }

        public String getAmount() { return amount; }
    }

    /**
     * Groups the method and the instrument, both created eagerly like the outer parts.
     */
    public static class Payment implements Serializable {
        private Method method = new Method();
        private Instrument instrument = new Instrument();

        public Method getMethod() { return method; }

        public Instrument getInstrument() { return instrument; }
    }

    /**
     * Token and type start as empty strings rather than null, and readers see those until they are
     * set.
     */
    public static class Method implements Serializable {
        private String token = "";
        private String type = "";

        public String getToken() { return token; }

        public void setToken(String token) { this.token = token; }

        public String getType() { return type; }

        public void setType(String type) { this.type = type; }
    }

    /**
     * All instrument fields start null, and the expiry month and year are separate strings with no
     * format check.
     */
    public static class Instrument implements Serializable {
        private String identifier;
        private String token;
        private String expiryMonth;
        private String expiryYear;
        private String verificationCode;
        private String holderName;

        public String getIdentifier() { return identifier; }

        public void setIdentifier(String identifier) { this.identifier = identifier; }

        public String getToken() { return token; }

        public void setToken(String token) { this.token = token; }

        public String getExpiryMonth() { return expiryMonth; }

        public void setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; }

        public String getExpiryYear() { return expiryYear; }

        public void setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; }

        public String getVerificationCode() { return verificationCode; }

        public void setVerificationCode(String verificationCode) { this.verificationCode = verificationCode; }

        public String getHolderName() { return holderName; }

        public void setHolderName(String holderName) { this.holderName = holderName; }
    }

    /**
     * Amount and date-time are free text, so any format the gateway needs must be applied before
     * the setters are called.
     */
    public static class Transaction implements Serializable {
        private String identifier;
        private String reference;
        private String amount;
        private String dateTime;
        private String type;
        private String subType;
        private String currency;
        private String requestType;
        private String token;
        /**
         * These three flags are the only transaction fields with non-null defaults, so they hold a
         * value even when never set.
         */
        private String deviceIdentifier = "S";
        private String isRegistration = "N";
        private String merchantInitiated = "N";

        public String getIdentifier() { return identifier; }

        public void setIdentifier(String identifier) { this.identifier = identifier; }

        public void setReference(String reference) { this.reference = reference; }

        public String getAmount() { return amount; }

        public void setAmount(String amount) { this.amount = amount; }

        public String getDateTime() { return dateTime; }

        public void setDateTime(String dateTime) { this.dateTime = dateTime; }

        public String getType() { return type; }

        public void setType(String type) { this.type = type; }

        public String getSubType() { return subType; }

        public void setSubType(String subType) { this.subType = subType; }

        public String getCurrency() { return currency; }

        public void setCurrency(String currency) { this.currency = currency; }

        public void setRequestType(String requestType) { this.requestType = requestType; }

        public String getToken() { return token; }

        public void setToken(String token) { this.token = token; }

        public String getDeviceIdentifier() { return deviceIdentifier; }

        public void setDeviceIdentifier(String deviceIdentifier) { this.deviceIdentifier = deviceIdentifier; }

        public String getIsRegistration() { return isRegistration; }

        public void setIsRegistration(String isRegistration) { this.isRegistration = isRegistration; }

        public String getMerchantInitiated() { return merchantInitiated; }

        public void setMerchantInitiated(String merchantInitiated) { this.merchantInitiated = merchantInitiated; }
    }

    /**
     * Consumer details, all null until set; only identifier and vpa can be read back.
     */
    public static class Consumer implements Serializable {
        private String identifier;
        private String emailID;
        private String mobileNumber;
        private String accountNo;
        private String vpa;

        public String getIdentifier() { return identifier; }

        public void setIdentifier(String identifier) { this.identifier = identifier; }

        public void setEmailID(String emailID) { this.emailID = emailID; }

        public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }

        public void setAccountNo(String accountNo) { this.accountNo = accountNo; }

        public String getVpa() { return vpa; }

        public void setVpa(String vpa) { this.vpa = vpa; }
    }

    /**
     * Holds the UPI timeout text and the chosen UPI app, both null until set.
     */
    public static class MerchantAdditionalParams implements Serializable {
        private String upiTimeout;
        private UPIDTO upiDto;

        public String getUpiTimeout() { return upiTimeout; }

        public void setUpiTimeout(String upiTimeout) { this.upiTimeout = upiTimeout; }

        public UPIDTO getUpiDto() { return upiDto; }

        /**
         * Keeps the caller's object and does not copy it.
         */
        public void setUpiDto(UPIDTO upiDto) { this.upiDto = upiDto; }
    }
}
