// Stand-in for the Paytm payment SDK's order: order id, merchant id, transaction token, amount and
// callback URL.
package com.paytm.pgsdk;

public class d_2 {
    final String orderId;
    final String mid;
    final String txnToken;
    final String amount;
    final String callbackUrl;

    public d_2(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        this.orderId = orderId;
        this.mid = mid;
        this.txnToken = txnToken;
        this.amount = amount;
        this.callbackUrl = callbackUrl;
    }
}
