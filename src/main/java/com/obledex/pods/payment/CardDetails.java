/*
 * Copies five optional card strings out of a loose argument map into package-private fields and
 * derives one availability flag from them.
 */
package com.obledex.pods.payment;

import java.util.HashMap;

/**
 * Reads card options from the paymentOptionsData map. The details count as available when a card
 * number is given; the map itself may be absent.
 */
public class CardDetails {

    boolean cardDetailsAvailable;
    String cardNumber;
    String expireMonth;
    String expiryYear;
    String cvv;
    String nameOnCard;

    CardDetails(HashMap<String, Object> args) {
        // A null map leaves every field null and the flag false.
        if (args == null) {
            return;
        }
        this.cardNumber = (String) args.get("cardNumber");
        this.expireMonth = (String) args.get("expiryMonth");
        this.expiryYear = (String) args.get("expiryYear");
        this.cvv = (String) args.get("cvv");
        this.nameOnCard = (String) args.get("nameOnCard");
        // Only the card number decides the flag: an empty cardNumber gives false, while any
        // non-empty number gives true even when cvv and expiry are missing.
        this.cardDetailsAvailable = cardNumber != null && !cardNumber.isEmpty();
    }
}
