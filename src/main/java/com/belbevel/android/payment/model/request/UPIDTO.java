/*
 * Holds the text details of one UPI app along with its icon. Name, package, bank code and base64
 * survive serialization, but the Drawable is transient and comes back null after deserialization.
 * After a round trip, readers must rebuild the icon from base64 or load it again.
 */
package com.belbevel.android.payment.model.request;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One UPI app or handler: shown in the checkout's grids and named in the merchant's request. The
 * icon is kept only in memory; base64 carries it as text.
 */
public class UPIDTO implements Serializable {

    private String name;
    private String packageName;
    private String bankCode;
    private String base64;
    private transient Drawable drawable;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getPackageName() { return packageName; }

    public void setPackageName(String packageName) { this.packageName = packageName; }

    public String getBankCode() { return bankCode; }

    public void setBankCode(String bankCode) { this.bankCode = bankCode; }

    public String getBase64() { return base64; }

    public void setBase64(String base64) { this.base64 = base64; }

    public Drawable getDrawable() { return drawable; }

    public void setDrawable(Drawable drawable) { this.drawable = drawable; }
}
