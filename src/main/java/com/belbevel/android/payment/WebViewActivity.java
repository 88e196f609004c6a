/*
 * Hosts one bank page for the checkout and turns its end into an activity result. The
 * WebViewClient runs every URL through isReturn, both when a navigation is about to be followed
 * and when a page starts. The done flag makes the first match the only one that sets the result
 * and finishes. PaymentModesActivity starts this activity under REQUEST_WEB_VIEW, and
 * PaymentActivity.onActivityResult reads its result.
 */
package com.belbevel.android.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.response.ResponsePayload;
import com.belbevel.android.payment.util.Constant;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Shows the bank's page ("web_url"); with "req_load_type" posturl the page is loaded by POSTing
 * "req_load_type_param". When the page reaches the gateway's return address, whose "msg"
 * parameter carries the gateway's answer, the activity returns RESULT_OK with "checkoutData"
 * holding that answer. Back cancels.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * This is set by the first return-address match, so later callbacks for the same URL do
     * nothing.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("belbevel_activity_webview", "layout", getPackageName()));
        webView = findViewById(getResources().getIdentifier("belbevel_webview", "id", getPackageName()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the return address, and isReturn
                // has already set the result and finished.
                return isReturn(url) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This catches return addresses that start loading without passing
                // shouldOverrideUrlLoading, such as the first load, and then skips the base call.
                if (!isReturn(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        String url = getIntent().getStringExtra("web_url");
        String param = getIntent().getStringExtra("req_load_type_param");
        if ("posturl".equalsIgnoreCase(getIntent().getStringExtra("req_load_type"))) {
            // The POST body is the form string as UTF-8 bytes, and a missing parameter string
            // sends an empty body.
            webView.postUrl(url, (param == null ? "" : param).getBytes(StandardCharsets.UTF_8));
        } else {
            // Any other load type is a plain GET of the URL.
            webView.loadUrl(url);
        }
    }

    /** Ends the page when url is the gateway's return address. */
    boolean isReturn(String url) {
        // The match is by prefix, so the return address followed by any path or query counts.
        if (done || url == null || !url.startsWith(Constant.getReturnUrl())) {
            return false;
        }
        done = true;
        Intent data = new Intent();
        try {
            // A missing msg gives null, which Gson turns into a null response and so
            // RESULT_CANCELED; malformed JSON throws and also cancels.
            String msg = Uri.parse(url).getQueryParameter("msg");
            ResponsePayload response = new Gson().fromJson(msg, ResponsePayload.class);
            // The checkout from the starting intent carries the answer back, and a fresh one is
            // used if none came.
            Checkout checkout = (Checkout) getIntent().getSerializableExtra("checkoutData");
            if (checkout == null) {
                checkout = new Checkout();
            }
            checkout.setMerchantResponsePayload(response);
            data.putExtra("checkoutData", checkout);
            setResult(response == null ? RESULT_CANCELED : RESULT_OK, data);
        } catch (Exception e) {
            setResult(RESULT_CANCELED, data);
        }
        finish();
        // The method returns true even when the result is canceled, so the return page itself
        // never loads.
        return true;
    }

    @Override
    public void onBackPressed() {
        // No confirmation is asked here, and PaymentActivity.onActivityResult turns this into
        // RESULT_CANCELED for the checkout.
        setResult(RESULT_CANCELED);
        finish();
    }
}
