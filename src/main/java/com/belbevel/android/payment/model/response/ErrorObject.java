/*
 * Pairs an error code with its description, both defaulting to empty strings, so the no-argument
 * form prints as {code=, desc=}.
 */
package com.belbevel.android.payment.model.response;

import java.io.Serializable;

/**
 * An error from the gateway or from the call itself: an empty code means no error.
 */
public class ErrorObject implements Serializable {

    private String code = "";
    private String desc = "";

    public ErrorObject() {
    }

    /**
     * Stores the arguments as given, so a null here replaces the empty defaults.
     */
    public ErrorObject(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() { return code; }

    public String getDesc() { return desc; }

    @Override
    public String toString() {
        return "{code=" + code + ", desc=" + desc + "}";
    }
}
