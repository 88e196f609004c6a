// Stand-in for the Paytm payment SDK's transaction callback: a() back pressed on the checkout, b()
// an error, c() no network, d() the transaction cancelled, e() the transaction's response.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface f_2 {
    void a();

    void b(String inErrorMessage);

    void c();

    void d(String inErrorMessage, Bundle inResponse);

    void e(Bundle inResponse);
}
