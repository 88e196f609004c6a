/*
 * Collects seven strings reported by a UPI app, each with a setter and no getter. Fields that are
 * never set stay null, and nothing in this class reads them back.
 */
package com.belbevel.android.payment.model.response;

/**
 * What a UPI app reported back when it finished.
 */
public class UpiIntentResult {

    private String status;
    private String response;
    private String txnRef;
    private String approvalRefNo;
    private String txnId;
    private String responseCode;
    private String trtxnRef;

    public void setStatus(String status) { this.status = status; }

    public void setResponse(String response) { this.response = response; }

    public void setTxnRef(String txnRef) { this.txnRef = txnRef; }

    public void setApprovalRefNo(String approvalRefNo) { this.approvalRefNo = approvalRefNo; }

    public void setTxnId(String txnId) { this.txnId = txnId; }

    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    public void setTrtxnRef(String trtxnRef) { this.trtxnRef = trtxnRef; }
}
