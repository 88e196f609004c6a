/*
 * Holds one field a UPI handler asks for, as a type and a name read from the gateway's answer.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * A field a UPI handler asks for (number, text or select).
 */
public class UpiConfiguration implements Serializable {

    private String type;
    private String name;

    public String getType() { return type; }

    public String getName() { return name; }
}
