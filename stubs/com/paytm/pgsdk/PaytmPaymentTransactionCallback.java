// Stand-in for the Paytm payment SDK's transaction callback: back pressed on the checkout, an error,
// no network, the transaction cancelled, the transaction's response.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {
    void onBackPressedCancelTransaction();

    void onErrorProceed(String inErrorMessage);

    void networkNotAvailable();

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);

    void onTransactionResponse(Bundle inResponse);
}
