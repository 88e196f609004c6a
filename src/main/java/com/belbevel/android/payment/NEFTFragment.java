/*
 * Shows an NEFT/RTGS payment screen inside a payment activity and sends one transaction request
 * for it. The fragment is built by instance with a Checkout and a PmiResponse in its arguments.
 * onCreateView reads them and inflates views found by resource name. When the merchant-initiated
 * flag is "Y" it calls networkCallWithBankCode at once with the merchant's token; otherwise
 * prepareListData picks the bank code and the request waits for the pay button. The reply arrives
 * on EventBus as a TransactionResponseEvent, and prepareWebviewData turns it into an Intent for
 * WebViewActivity. The fragment is on the bus from onAttach to onDetach, and errors are shown
 * through PaymentActivity dialogs.
 */
package com.belbevel.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.PaymentServiceManager;
import com.belbevel.android.payment.event.NetworkOfflineEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.FragmentPaymentData;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.pmi.NeftRtgs;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.model.response.pmi.Bank;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NEFTFragment extends Fragment implements View.OnClickListener {

    /**
     * Bank name, compared ignoring case, that prepareListData looks for among the listed banks;
     * the matching bank's code becomes the payment token.
     */
    private static final String NEFT_RTGS = "NEFT RTGS EFMS";
    /**
     * Log tag used by this fragment's request and web-view messages.
     */
    public static final String FRAGMENT_TAG = "NEFT";
    private PaymentService mService;
    private PaymentServiceManager mServiceManager;
    /**
     * Payload sent by the last call to networkCallWithBankCode, read from checkoutData after the
     * request type, method type and token have been set on it.
     */
    private RequestPayload request_payload;
    private TextView txtAccept;
    private CheckBox chkAccept;
    private LinearLayout lytNote;
    private Button btnPay;
    private PmiResponse pmiData;
    /**
     * Bank code sent when pay is pressed; it stays empty if prepareListData finds no match, and
     * networkCallWithBankCode then only logs and sends nothing.
     */
    private String selected_bank_code = "";
    private Checkout checkoutData;
    /**
     * Host activity, cast in onAttach; it receives a new, empty FragmentPaymentData on each pay
     * click that passes the terms check.
     */
    private IntfOnFragmentDataPass dataPasser;
    private FragmentPaymentData data;

    /**
     * Stores both objects as Serializable arguments under the keys that onCreateView reads back,
     * so they are kept with the fragment's arguments.
     */
    public static NEFTFragment instance(Checkout checkoutData, PmiResponse pmiData) {
        NEFTFragment fragment = new NEFTFragment();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach means the @Subscribe handlers only
        // receive events while the fragment is attached.
        EventBus.getDefault().register(this);
        Constant.showOutputLog("==>>NEFT", "onAttach");
        // Starts from getActivity() and switches to the given context when that context is itself
        // an Activity.
        Activity activity = getLifecycleActivity();
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try {
            // A host that does not implement the interface makes attach fail with a
            // ClassCastException whose message names the activity.
            dataPasser = (IntfOnFragmentDataPass) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>NEFT", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>NEFT", "onPause");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        Constant.showOutputLog("==>>NEFT", "onDetach");
    }

    @Override
    public void onClick(View view) {
        // Views are resolved by resource name at runtime. The pay button uses the id name
        // "belbevel_upi_pay_btn".
        if (view.getId() == getResources().getIdentifier("belbevel_upi_pay_btn", "id", getLifecycleActivity().getPackageName())) {
            // Nothing is sent until the terms are accepted.
            if (!chkAccept.isChecked()) {
                Toast.makeText(getLifecycleActivity(), "Kindly accept the Terms and Conditions to proceed.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A fresh FragmentPaymentData goes to the host before the request is sent, so the host
            // is told first even when the request is not sent.
            this.data = new FragmentPaymentData();
            dataPasser.cardDataFromFragment(data);
            networkCallWithBankCode(selected_bank_code);
        }
    }

    /**
     * Sends the transaction request with the bank code as the payment method token; the reply
     * comes back later as a TransactionResponseEvent for onEvent. A null or empty code is only
     * logged. When offline it posts NetworkOfflineEvent(false) instead of sending, and any
     * exception shows the ERROR_BELBEVEL_003 dialog.
     */
    private void networkCallWithBankCode(String bankCode) {
        if (bankCode != null && !bankCode.isEmpty()) {
            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_bank_code);
            try {
                if (NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                    try {
                        // With no checkoutData, nothing is sent and no event or dialog follows.
                        if (checkoutData != null) {
                            // Type "T", method "N" and the token are written into the shared
                            // checkoutData before the payload is read, so the payload carries
                            // them.
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("N");
                            checkoutData.setPaymentMethodToken(bankCode);
                            request_payload = checkoutData.getMerchantRequestPayload();
                            mServiceManager.callTRequest(request_payload, getLifecycleActivity());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                    }
                } else {
                    EventBus.getDefault().post(new NetworkOfflineEvent(false));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read here, so checkoutData and pmiData are set only once the view is
        // created; the click and event handlers depend on that.
        this.checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
        this.pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");
        // The layout and each view id are looked up by name in the host package at runtime rather
        // than through generated R constants.
        View rootView = inflater.inflate(getResources().getIdentifier("belbevel_fragment_neft", "layout", getLifecycleActivity().getPackageName()), container, false);
        lytNote = rootView.findViewById(getResources().getIdentifier("belbevel_note_lyt", "id", getLifecycleActivity().getPackageName()));
        btnPay = rootView.findViewById(getResources().getIdentifier("belbevel_upi_pay_btn", "id", getLifecycleActivity().getPackageName()));
        btnPay.setOnClickListener(this);
        chkAccept = rootView.findViewById(getResources().getIdentifier("belbevel_chk_accept_terms", "id", getLifecycleActivity().getPackageName()));
        txtAccept = rootView.findViewById(getResources().getIdentifier("belbevel_txt_accept", "id", getLifecycleActivity().getPackageName()));
        SpannableString ss = new SpannableString(getString(getResources().getIdentifier("belbevel_neft_accept_label", "string", getLifecycleActivity().getPackageName())));
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(getLifecycleActivity(), "Clicked", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        String url = "https://www.checkout.example/jscheckout/server//others/terms-conditions.html";
        // The link span runs from character 13 to the end of the label, so the first 13 characters
        // stay plain text; a label shorter than 13 characters makes setSpan throw.
        ss.setSpan(new URLSpan(url), 13, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtAccept.setText(ss);
        // LinkMovementMethod makes the URLSpan respond to taps, and the transparent highlight
        // hides the selection colour while it is pressed.
        txtAccept.setMovementMethod(LinkMovementMethod.getInstance());
        txtAccept.setHighlightColor(android.graphics.Color.TRANSPARENT);

        // Service and manager are created with the view, before either request path below can use
        // mServiceManager.
        mService = new PaymentService();
        mServiceManager = new PaymentServiceManager(mService);

        // A merchant-initiated checkout ("Y" in any case) skips bank selection and the pay button,
        // and sends the token already in the merchant request at once. Otherwise the bank code is
        // chosen from pmiData, and the note, the pay button and the activity's imageView1 are
        // shown.
        if (checkoutData != null) {
            String tokenFrmMerchantReq = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();
            if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                networkCallWithBankCode(tokenFrmMerchantReq);
            } else {
                prepareListData();
                lytNote.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.VISIBLE);
                View v = getLifecycleActivity().findViewById(getResources().getIdentifier("imageView1", "id", getLifecycleActivity().getPackageName()));
                v.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Sets selected_bank_code from pmiData, and among several banks named NEFT_RTGS the last one
     * wins. Top banks are searched when their count is above zero; other banks are searched only
     * when the top-bank count is zero. For example, top banks [A, "neft rtgs efms" with code X]
     * give X.
     */
    private void prepareListData() {
        if (pmiData != null && pmiData.getBanks() != null && pmiData.getBanks().getNEFTRTGS() != null
                && (pmiData.getBanks().getNEFTRTGS().getTopBanksCount() > 0 || pmiData.getBanks().getNEFTRTGS().getOtherBanksCount() > 0)) {
            NeftRtgs neftRtgs = pmiData.getBanks().getNEFTRTGS();
            Log.d("In Neft", neftRtgs.toString());
            if (neftRtgs.getTopBanksCount() > 0) {
                for (int i = 0; i < neftRtgs.getTopBanks().size(); i++) {
                    Bank bnk = neftRtgs.getTopBanks().get(i);
                    if (bnk != null && bnk.getBankName() != null && bnk.getBankName().equalsIgnoreCase(NEFT_RTGS)) {
                        selected_bank_code = bnk.getBankCode();
                    }
                }
            } else if (neftRtgs.getOtherBanksCount() > 0) {
                for (int i = 0; i < neftRtgs.getOtherBanks().size(); i++) {
                    Bank bnk = neftRtgs.getOtherBanks().get(i);
                    if (bnk != null && bnk.getBankName() != null && bnk.getBankName().equalsIgnoreCase(NEFT_RTGS)) {
                        selected_bank_code = bnk.getBankCode();
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to the T request. An empty error code counts as success, and the payment
     * method goes to prepareWebviewData. A non-empty code goes to PaymentActivity.transactionError
     * with its description. Any exception while reading the reply shows the ERROR_BELBEVEL_003
     * dialog.
     */
    @Subscribe
    public void onEvent(TransactionResponseEvent event) {
        Constant.showOutputLog("NEFT", "got T response");
        if (event.getResponse() != null) {
            Constant.showOutputLog("NEFT", event.getResponse().toString());
            try {
                // check for error response in T request
                if (event.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {

                    PaymentMethodResponse paymentMethodData = event.getResponse().getPaymentMethod();
                    if (paymentMethodData != null) {
                        prepareWebviewData(paymentMethodData);
                    } else {
                        Constant.showOutputLog("NEFT", "got NULL PaymentMethod value in T response");
                    }
                } else {
                    ((PaymentActivity) getLifecycleActivity()).transactionError(event.getResponse().getPaymentMethod().getError().getCode(), event.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            Constant.showOutputLog("NEFT", "Null T response");
        }
    }

    // prepare data for webview screen flow.
    private void prepareWebviewData(PaymentMethodResponse paymentMethodData) {
        // Only subtype NET (any case) opens the web view; any other subtype is only logged. A null
        // or empty bank ACS URL shows ERROR_BELBEVEL_004 and stops before any Intent is started.
        try {
            String subType = "";
            String bankACSURL = "";
            Map<String, String> bankACSPostparams = new HashMap<>();
            StringBuilder str = new StringBuilder();
            List<Map<Object, Object>> list = new ArrayList<>();
            subType = paymentMethodData.getAuthentication().getSubType();
            if (subType != null && subType.equalsIgnoreCase("NET")) {
                bankACSURL = paymentMethodData.getACS().getBankAcsUrl();
                if (bankACSURL == null || bankACSURL.equalsIgnoreCase("")) {
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                    return;
                }
                list = paymentMethodData.getACS().getBankAcsParams();
                Intent intent = new Intent(getLifecycleActivity(), WebViewActivity.class);
                intent.putExtra("web_url", bankACSURL);
                // All maps in the ACS list are merged into one, so a key repeated across maps
                // keeps its last value. Each value is URL-encoded as UTF-8 and joined as
                // key=value&, with the final & cut: {a="1 2", b="x"} gives a=1+2&b=x. The order
                // follows HashMap iteration, not list order.
                if (list.size() > 0) {
                    for (Map<Object, Object> item : list) {
                        for (Map.Entry<Object, Object> entry : item.entrySet()) {
                            bankACSPostparams.put(entry.getKey().toString(), entry.getValue().toString());
                        }
                    }
                    // Creating Strings of Parameters from Map
                    Set keys = bankACSPostparams.keySet();
                    for (Iterator i = keys.iterator(); i.hasNext(); ) {
                        String key = (String) i.next();
                        str.append(key + "=" + (URLEncoder.encode(bankACSPostparams.get(key), "UTF-8")) + "&");
                    }
                    intent.putExtra("req_load_type", "posturl");
                    intent.putExtra("req_load_type_param", str.substring(0, str.length() - 1));
                } else {
                    // With no ACS params the checkout itself goes along to the web view and the
                    // POST body is empty.
                    intent.putExtra("req_load_type", "posturl");
                    intent.putExtra("checkoutData", checkoutData);
                    intent.putExtra("req_load_type_param", "");
                }
                // Started from the activity, so PaymentActivity receives the result under
                // REQUEST_WEB_VIEW.
                getLifecycleActivity().startActivityForResult(intent, PaymentActivity.REQUEST_WEB_VIEW);
            } else {
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }
        } catch (Exception e) {
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Every transaction error event shows ERROR_BELBEVEL_100 with the event's own description.
     */
    @Subscribe
    public void onEvent(TransactionErrorEvent event) {
        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
    }

    /**
     * All activity access goes through here; getActivity() returns null while the fragment is not
     * attached.
     */
    private Activity getLifecycleActivity() {
        return getActivity();
    }
}
