package com.belbevel.android.payment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belbevel.android.payment.adapter.UpiAppAdapter;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.PaymentServiceManager;
import com.belbevel.android.payment.event.NetworkOfflineEvent;
import com.belbevel.android.payment.event.SvAbortErrorEvent;
import com.belbevel.android.payment.event.SvAbortResponseEvent;
import com.belbevel.android.payment.event.SvErrorEvent;
import com.belbevel.android.payment.event.SvResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.event.TwuErrorEvent;
import com.belbevel.android.payment.event.TwuFailureEvent;
import com.belbevel.android.payment.event.TwuResponseEvent;
import com.belbevel.android.payment.event.TwuSuccessEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.FragmentPaymentData;
import com.belbevel.android.payment.model.request.PhonePeVerifyRequest;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.UpiIntentResult;
import com.belbevel.android.payment.model.response.pmi.Bank;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.model.response.pmi.UpiBanks;
import com.belbevel.android.payment.model.response.pmi.UpiConfiguration;
import com.belbevel.android.payment.model.response.pmi.UpiHandler;
import com.belbevel.android.payment.model.response.pmi.UpiIntentSdkBanks;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.android.payment.util.EventLogger;
import com.belbevel.android.payment.util.ItemSpacingDecoration;
import com.belbevel.android.payment.util.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dmax.dialog.SpotsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class UPIFragmentTest extends Fragment implements View.OnClickListener {
    /**
     * Used only by the SV abort handlers for log output; every other log line and event log uses
     * FRAGMENT_TAG.
     */
    private static final String TAG = "UPIFragment";
    public static final String FRAGMENT_TAG = "UPI";
    private static final String HDFC_BANK_CODE = "3090";
    private static final String UPI_HANDLER_GPAY_BANK_CODE = "11110";
    /**
     * Limit on rescheduled SV polls in MODE_VPA. The first poll follows a 30000 ms wait and later
     * ones 10000 ms, so the abort comes after about 30 + 27 × 10 = 300 seconds of waiting plus
     * network time.
     */
    private static final int ENTER_VPA_COUNT_VALUE = 27;
    private static final String DEFAULT_MERCHANT_CODE = "5411";
    /**
     * Limit on rescheduled SV polls in MODE_PHONEPE. With millisInFuture at 10000 this allows
     * about 12 × 10 = 120 seconds of waiting before RESULT_PENDING is returned.
     */
    private static final int PHONEPE_INTENT_COUNT_VALUE = 12;
    /**
     * Static and not final. onCreateView overwrites it with upiTimeout divided by 10 when the
     * merchant sends one, and the new value stays for every later instance in the same process.
     * The default of 30 gives 30 rescheduled polls in MODE_APPS.
     */
    private static int UPI_INTENT_COUNT_VALUE = 30;

    /**
     * Values stored in selectedMode; the TWU/TUI and SV handlers branch on them, and -1 means no
     * mode has been chosen yet.
     */
    private static final int MODE_APPS = 1;
    private static final int MODE_VPA = 2;
    private static final int MODE_GPAY = 3;
    private static final int MODE_PHONEPE = 4;
    /**
     * Request codes for startActivityForResult and loadPaymentData. onActivityResult routes
     * results by these three values, so they must stay distinct from one another.
     */
    private static final int GOOGLE_PAY_REQUEST_CODE = 123;
    private static final int CALL_UPI = 1;
    private static final int PHONEPE_DEBIT_REQUEST_CODE = 3;
    private static final String CONFIG_TYPE_NUMBER = "number";
    private static final String CONFIG_TYPE_TEXT = "text";
    private static final String CONFIG_TYPE_SELECT = "select";
    /**
     * Request code passed with the storage permission request for the downloaded app icon;
     * onRequestPermissionsResult handles only this code itself.
     */
    private static final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Spacing handed to ItemSpacingDecoration for all three grids.
     */
    private static final int VERTICAL_ITEM_SPACE = 25;

    /**
     * Keys looked up with contains in the merchantAdditionalDetails string of a TWU/TUI response;
     * the parsing lives in onEvent(TwuResponseEvent).
     */
    private static final String VPA_NAME = "vpa_name";
    private static final String CURRENCY = "currency";
    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";

    /**
     * Read from the arguments in onCreateView. The request methods change this same object
     * (request type, method type, token, consumer VPA) before each T, TUI or TWU call, so every
     * later request sees the earlier settings.
     */
    private Checkout checkoutData;
    private FragmentPaymentData data;
    private List<UpiHandler> mUpiHandlers;
    private PmiResponse pmiData;
    private PaymentService mService;
    private PaymentServiceManager mServiceManager;
    /**
     * Last payload handed to the service manager; each request method overwrites it just before
     * sending.
     */
    private RequestPayload request_payload;
    /**
     * Bank code sent as the payment method token. Grid taps, handler taps, prepareListData and the
     * merchant-initiated branch all write it; it stays an empty string until one of them runs.
     */
    private String selected_bank_code = "";
    private EditText edtVPA;
    private Spinner spnPSP;
    private TextView txtPSP;
    private Button btnApps, btnVPA, btnPay;

    private Context mContext;
    /**
     * Host activity cast in onAttach. It receives an empty FragmentPaymentData before a payment
     * starts, both from the pay button and from the merchant-initiated branch.
     */
    private IntfOnFragmentDataPass dataPasser;
    /**
     * Chooses TWUR over TWU in callVPAFromUser and in the event log labels. Only the
     * merchant-initiated branch sets it, from isRegistration; otherwise it stays false.
     */
    private boolean rememberVault;

    /**
     * The fragment's own loader from showProgressBar. It is null whenever no loader is up, and
     * several checks read null as "no loader showing".
     */
    private AlertDialog mLoading;
    private int selectedMode = -1;
    /**
     * Newest CountDownTimer that delays an SV poll. Only the latest one is kept in this field, and
     * onDetach cancels it.
     */
    private CountDownTimer timer;
    private String vpa = null;
    private LinearLayout llPSP, lytConfigs, lyt_upi, lytNote;
    /**
     * Counts SV poll rounds for the whole life of the fragment, starting at 1.
     * onEvent(SvResponseEvent) compares it with the limit for the current mode; the shown code
     * never resets it.
     */
    private int omvCallCount = 1;
    /**
     * Delay in ms before the next SV poll. It starts at 30000, which only the first MODE_VPA wait
     * uses, and every path that starts polling sets it to 10000.
     */
    private int millisInFuture = 30000;
    /**
     * Tick interval for the poll timers. onTick is empty in each of them, so a timer works only as
     * a one-shot delay of millisInFuture.
     */
    private int countDownInterval = 1000;
    /**
     * Payment transaction identifier taken from a TWU/TUI response. SV and abort requests send it
     * as the token after removing a leading "TPS"; while it is null they send no token.
     */
    private String txnID = null;
    /**
     * Every request method sets this just before sending. The event handlers subtract it from the
     * current time to log a response time, so it must be set before any response can arrive.
     */
    private Date startTime;
    /**
     * Cancelable SpotsDialog built in onCreateView. The handlers dismiss it when it is showing,
     * before they finish the activity or show an error.
     */
    private AlertDialog alertDialog = null;
    /**
     * bankName holds the handler text from handleUPIHandlerClick and goes into event logs; it
     * stays null if no handler was tapped. reqPaymentMode is read from the arguments only for
     * merchant-initiated checkouts.
     */
    private String bankName, reqPaymentMode;
    private int previousSelectedPosition = -1;

    private RecyclerView rv_upi;
    private RecyclerView rv_intent_apps;
    /**
     * Installed UPI apps shown in rv_intent_apps; upiPos indexes this list when the UPI intent is
     * aimed at one package.
     */
    private List<UPIDTO> appsList = new ArrayList<>();
    /**
     * Built for the one installed app whose label matches the literal in onCreateView. Its icon
     * may later be replaced by a downloaded one, and it reaches appsList through the cache check,
     * the download or the permission result.
     */
    private UPIDTO amazonDto = null;
    private UpiAppAdapter upiIntentAdapter;
    /**
     * Index into appsList of the tapped app. While it is -1, the UPI intent goes out with no
     * package, so Android offers every app that can handle it.
     */
    private int upiPos = -1;
    private RecyclerView rv_intent_sdk;
    /**
     * Entries from the UPIIntentSDK bank lists. onCreateView also uses their names to keep
     * installed apps of the same name out of appsList.
     */
    private List<UPIDTO> upiSDKList = new ArrayList<>();
    /**
     * Index into mUpiHandlers of the tapped handler; -1 until one is tapped.
     */
    private int selected_app_pos = -1;

    /**
     * Stores checkoutData and pmiData under the keys that onCreateView reads back. A fragment
     * created without these arguments fails in onCreateView at getArguments().
     */
    public static UPIFragmentTest instance(Checkout checkoutData, PmiResponse pmiData){
        UPIFragmentTest fragment = new UPIFragmentTest();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the requested payment mode. onCreateView reads it only for merchant-initiated
     * checkouts, where "UPIIntent" or "UPICollect" skips the bank-list checks and starts that path
     * at once.
     */
    public static UPIFragmentTest instance(Checkout checkoutData, PmiResponse pmiData, String reqPaymentMode){
        UPIFragmentTest fragment = new UPIFragmentTest();
        Bundle args = new Bundle();
        args.putSerializable("checkoutData", checkoutData);
        args.putSerializable("pmiResponseData", pmiData);
        args.putString("belbevel.payment.requestedPaymentMode", reqPaymentMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);

        Constant.showOutputLog("==>>UPI", "onAttach");
        Activity activity = getLifecycleActivity();
        // The cast target is the context itself when it is an Activity; otherwise it falls back to
        // the host from getActivity.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        this.mContext = context;
        try {
            // The host must implement IntfOnFragmentDataPass. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            dataPasser = (IntfOnFragmentDataPass) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntfOnFragmentDataPass Interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, bus events no longer reach the fragment, so a response that arrives after
        // detach is not handled here.
        EventBus.getDefault().unregister(this);
        // A status poll still pending would run without an activity.
        if (timer != null) {
            timer.cancel();
        }
        Constant.showOutputLog("==>>UPI", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Constant.showOutputLog("==>>UPI", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Constant.showOutputLog("==>>UPI", "onResume");
    }

    /**
     * Reads the arguments, finds views by resource name, then builds three lists in order: SDK
     * banks, installed apps and handler tiles. It creates the service manager, then either starts
     * a merchant-initiated payment at once or sets up the button choice for the user. The order
     * matters, because the merchant-initiated block sends requests that need mServiceManager and
     * the grids built above.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both objects must be present. A null pmiData fails at getUpiHandlers, before any of the
        // null checks further down.
        checkoutData = (Checkout) getArguments().getSerializable("checkoutData");
        pmiData = (PmiResponse) getArguments().getSerializable("pmiResponseData");
        mUpiHandlers = pmiData.getUpiHandlers();

        // Every layout, id and string is looked up by name in the host package through
        // getIdentifier, which returns 0 for a missing name. Renaming a resource therefore breaks
        // the lookup at run time, not at build time.
        View v = inflater.inflate(getResources().getIdentifier("belbevel_fragment_upi_test", "layout", getLifecycleActivity().getPackageName()), container, false);
        lyt_upi = v.findViewById(getResources().getIdentifier("belbevel_lyt_upi", "id", getLifecycleActivity().getPackageName()));
        lytNote = v.findViewById(getResources().getIdentifier("belbevel_note_lyt", "id", getLifecycleActivity().getPackageName()));
        llPSP = v.findViewById(getResources().getIdentifier("belbevel_ll_psp", "id", getLifecycleActivity().getPackageName()));
        lytConfigs = v.findViewById(getResources().getIdentifier("belbevel_ll_configs", "id", getLifecycleActivity().getPackageName()));
        edtVPA = v.findViewById(getResources().getIdentifier("belbevel_edt_VPA", "id", getLifecycleActivity().getPackageName()));
        txtPSP = v.findViewById(getResources().getIdentifier("belbevel_txt_psp", "id", getLifecycleActivity().getPackageName()));
        // The fixed PSP text, the PSP spinner and the apps button start hidden.
        // handleUPIHandlerClick and the visibility logic at the end of this method decide when
        // they appear.
        txtPSP.setVisibility(View.GONE);
        spnPSP = v.findViewById(getResources().getIdentifier("belbevel_spn_PSP", "id", getLifecycleActivity().getPackageName()));
        spnPSP.setVisibility(View.GONE);
        btnApps = v.findViewById(getResources().getIdentifier("belbevel_btn_apps", "id", getLifecycleActivity().getPackageName()));
        btnApps.setVisibility(View.GONE);
        btnApps.setOnClickListener(this);
        btnVPA = v.findViewById(getResources().getIdentifier("belbevel_btn_VPA", "id", getLifecycleActivity().getPackageName()));
        btnVPA.setOnClickListener(this);

        btnPay = v.findViewById(getResources().getIdentifier("belbevel_upi_pay_btn", "id", getLifecycleActivity().getPackageName()));
        btnPay.setOnClickListener(this);

        // This loader is cancelable, and cancelling it, for example by back press, opens
        // showBackPressedDialog instead of just closing it.
        SpotsDialog.Builder builder = new SpotsDialog.Builder();
        builder.setContext(getLifecycleActivity());
        builder.setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getLifecycleActivity().getPackageName())));
        builder.setCancelable(true);
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showBackPressedDialog();
            }
        });
        alertDialog = builder.build();

        rv_intent_sdk = v.findViewById(getResources().getIdentifier("belbevel_rv_intent_sdk", "id", getLifecycleActivity().getPackageName()));
        rv_intent_apps = v.findViewById(getResources().getIdentifier("belbevel_rv_intent_apps", "id", getLifecycleActivity().getPackageName()));
        rv_upi = v.findViewById(getResources().getIdentifier("belbevel_rv_upi", "id", getLifecycleActivity().getPackageName()));
        // Turns upiTimeout into a poll count for MODE_APPS by integer division by 10. For example
        // "300" gives 30, "305" gives 30 and "5" gives 0; a non-numeric value makes parseInt throw
        // NumberFormatException out of onCreateView.
        if (checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams() != null && checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout() != null &&
                !checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout().isEmpty()) {
            UPI_INTENT_COUNT_VALUE = Integer.parseInt(checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiTimeout()) / 10;
        }
        PackageManager manager = getLifecycleActivity().getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pn=")), PackageManager.GET_META_DATA);

        // UPI SDK apps
        if(pmiData != null && pmiData.getBanks()!= null) {
            // Top banks are added before other banks, each in list order. Each icon is the
            // drawable named after the lowercased bank name and stays unset when no such drawable
            // exists.
            UpiIntentSdkBanks upiIntentSdkBanks = pmiData.getBanks().getUPIIntentSDK();
            if (upiIntentSdkBanks != null && (upiIntentSdkBanks.getTopBanksCount() > 0 || upiIntentSdkBanks.getOtherBanksCount() > 0)
            ) {
                if (upiIntentSdkBanks.getTopBanksCount() > 0) {
                    List<Bank> topBankList = upiIntentSdkBanks.getTopBanks();
                    for (Bank b : topBankList) {
                        UPIDTO upidto = new UPIDTO();
                        upidto.setName(b.getBankName());
                        upidto.setBankCode(b.getBankCode());
                        int id = getResources().getIdentifier(b.getBankName().toLowerCase(), "drawable", getLifecycleActivity().getPackageName());
                        if (id > 0)
                            upidto.setDrawable(getResources().getDrawable(id));
                        // An entry whose name matches this literal, ignoring case, is kept only
                        // while PaymentModesActivity.canShowPhonePe is true; every other entry is
                        // always kept.
                        if (b.getBankName() != null && b.getBankName().equalsIgnoreCase("PhonePe")) {
                            if (PaymentModesActivity.canShowPhonePe)
                                upiSDKList.add(upidto);
                        } else
                            upiSDKList.add(upidto);
                    }
                }
                if (upiIntentSdkBanks.getOtherBanksCount() > 0) {
                    List<Bank> otherBankList = upiIntentSdkBanks.getOtherBanks();
                    for (Bank b : otherBankList) {
                        UPIDTO upidto = new UPIDTO();
                        upidto.setName(b.getBankName());
                        upidto.setBankCode(b.getBankCode());
                        int id = getResources().getIdentifier(b.getBankName().toLowerCase(), "drawable", getLifecycleActivity().getPackageName());
                        if (id > 0)
                            upidto.setDrawable(getResources().getDrawable(id));
                        if (b.getBankName() != null && b.getBankName().equalsIgnoreCase("PhonePe")) {
                            if (PaymentModesActivity.canShowPhonePe)
                                upiSDKList.add(upidto);
                        } else
                            upiSDKList.add(upidto);
                    }
                }
            }
            // Installed UPI intent apps
            if(checkoutData!= null && checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")){
                // Merchant-initiated checkouts list every resolved app except those named like an
                // SDK entry. Other checkouts go through the loop below, which also sets aside one
                // app by its label.
                for (ResolveInfo resolveInfo : apps) {
                    String appName = resolveInfo.loadLabel(manager).toString();
                    String packageName = resolveInfo.activityInfo.packageName;
                    UPIDTO upidto = new UPIDTO();
                    upidto.setPackageName(packageName);
                    upidto.setName(appName);
                    Drawable drawable = resolveInfo.loadIcon(manager);
                    upidto.setDrawable(drawable);
                    // Each app is compared by name, ignoring case, with every SDK entry in turn.
                    if (upiSDKList != null && upiSDKList.size() > 0) {
                        for (UPIDTO dto :upiSDKList) {
                            // An app named like any SDK entry stays out, even if an earlier entry added it.
                            if (dto!= null && dto.getName() != null && !dto.getName().isEmpty() && dto.getName().equalsIgnoreCase(upidto.getName())) {
                                appsList.remove(upidto);
                                break;
                            }
                            if (!appsList.contains(upidto))
                                appsList.add(upidto);
                        }
                    } else {
                        // With no SDK entries, every resolved app goes into the list.
                        appsList.add(upidto);
                    }
                }
            } else {
                // Amazon Pay
                for (ResolveInfo resolveInfo : apps) {
                    String appName = resolveInfo.loadLabel(manager).toString();
                    String packageName = resolveInfo.activityInfo.packageName;
                    // The label is lowercased and then compared ignoring case, so any casing of
                    // the label matches the literal.
                    if (appName != null && appName.toLowerCase().equalsIgnoreCase("amazon pay upi")) {
                        amazonDto = new UPIDTO();
                        amazonDto.setPackageName(packageName);
                        amazonDto.setName(appName);
                        Drawable drawable = resolveInfo.loadIcon(manager);
                        amazonDto.setDrawable(drawable);

                        // The downloaded icon is cached under a fixed file name in the app-private
                        // imageDir. When the file already exists, both the permission check and
                        // the download are skipped.
                        File directory = new ContextWrapper(getLifecycleActivity().getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
                        File myPath = new File(directory, "amazon.png");

                        if (!myPath.exists()) {
                            // The permission is requested only when both read and write external
                            // storage are denied; if either one is granted, the download starts at
                            // once. The result for PERMISSION_REQUEST_CODE is handled in
                            // onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getLifecycleActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                            } else {
                                // DownloadsImage adds amazonDto to appsList and refreshes the
                                // adapter only after the download finishes, so until then the app
                                // is missing from the grid.
                                DownloadsImage downloadSet = new DownloadsImage();
                                downloadSet.execute(Constant.getGatewayUrl() + "/cdn/icons/amazonpay.png");
                            }
                        } else {
                            // When the cached file does not decode into a Drawable, amazonDto is
                            // left out of appsList in this pass.
                            Drawable d = Drawable.createFromPath(myPath.getAbsolutePath());
                            if (d != null) {
                                amazonDto.setDrawable(d);
                                appsList.add(amazonDto);
                            }
                        }

                    } else {
                        // Every app other than the labelled one is filtered against the SDK names
                        // in the same way as in the merchant-initiated loop.
                        UPIDTO upidto = new UPIDTO();
                        upidto.setPackageName(packageName);
                        upidto.setName(appName);
                        Drawable drawable = resolveInfo.loadIcon(manager);
                        upidto.setDrawable(drawable);
                        if (upiSDKList != null && upiSDKList.size() > 0) {
                            for (UPIDTO dto :upiSDKList) {
                                if (dto!= null && dto.getName() != null && !dto.getName().isEmpty() && dto.getName().equalsIgnoreCase(upidto.getName())) {
                                    appsList.remove(upidto);
                                    break;
                                }
                                if (!appsList.contains(upidto))
                                    appsList.add(upidto);
                            }
                        } else {
                            appsList.add(upidto);
                        }
                    }
                }
            }

            // The SDK grid is shown only when it has entries. When installed apps also exist,
            // btnApps is relabelled and shown so that those apps stay reachable.
            if (upiSDKList != null && upiSDKList.size() > 0) {
                GridLayoutManager mGridLayoutManager = new GridLayoutManager(getLifecycleActivity(), 3);
                rv_intent_sdk.setLayoutManager(mGridLayoutManager);
                rv_intent_sdk.addItemDecoration(new ItemSpacingDecoration(VERTICAL_ITEM_SPACE));
                UpiAppAdapter.UpiClickListener listener = new UpiAppAdapter.UpiClickListener() {
                    @Override
                    public void handleUPIClick(int position) {
                        // Only an entry whose name matches this literal starts a payment: it sets
                        // MODE_PHONEPE and sends a TUI request with that entry's bank code. Taps
                        // on any other SDK entry do nothing.
                        UPIDTO dto = upiSDKList.get(position);
                        if(dto.getName() != null && dto.getName().equalsIgnoreCase("PhonePe")){
                            selectedMode = MODE_PHONEPE;
                            selected_bank_code = dto.getBankCode();
                            callUPICreateTxn(selected_bank_code);
                        }
                    }
                };
                UpiAppAdapter adapter = new UpiAppAdapter(getLifecycleActivity(), upiSDKList, listener);
                rv_intent_sdk.setAdapter(adapter);
                rv_intent_sdk.setVisibility(View.VISIBLE);
                // The relabelled apps button needs at least one resolved UPI app; with none it
                // stays hidden.
                if (apps != null && apps.size() > 0) {
                    btnApps.setText("Other UPI Apps");
                    btnApps.setVisibility(View.VISIBLE);
                }
            }
        }
        // The installed-apps grid and its adapter are built in every case, even when appsList is
        // empty; onClick and the logic at the end of this method decide its visibility.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getLifecycleActivity(), 3);
        rv_intent_apps.setLayoutManager(mGridLayoutManager);
        rv_intent_apps.addItemDecoration(new ItemSpacingDecoration(VERTICAL_ITEM_SPACE));
        UpiAppAdapter.UpiClickListener listener = new UpiAppAdapter.UpiClickListener() {
            @Override
            public void handleUPIClick(int position) {
                // The tap is logged with the app's name before any request is sent.
                EventLogger.callEventLogging("", "click", "button:UPIAppSelect", 0L, "FAIL", checkoutData, FRAGMENT_TAG, appsList.get(position).getName(), "", "",mServiceManager , getLifecycleActivity());
                upiPos = position;
                selectedMode = MODE_APPS;
                // The tapped app is remembered only through upiPos, which later chooses the intent
                // package. The bank code sent is the first UPIIntent bank, top list before other
                // list, whichever app was tapped; with both counts at zero no request is sent.
                int topBanksCount = pmiData.getBanks().getUPIIntent().getTopBanksCount();
                int otherBanksCount = pmiData.getBanks().getUPIIntent().getOtherBanksCount();
                if (topBanksCount > 0) {
                    Bank b = pmiData.getBanks().getUPIIntent().getTopBanks().get(0);
                    selected_bank_code = b.getBankCode();
                    callUPICreateTxn(selected_bank_code);
                } else if (otherBanksCount > 0) {
                    Bank b = pmiData.getBanks().getUPIIntent().getOtherBanks().get(0);
                    selected_bank_code = b.getBankCode();
                    callUPICreateTxn(selected_bank_code);
                }
            }
        };
        upiIntentAdapter = new UpiAppAdapter(getLifecycleActivity(), appsList, listener);
        rv_intent_apps.setAdapter(upiIntentAdapter);

        // handlerList mirrors mUpiHandlers one to one and in the same order, so the adapter
        // position passed to handleUPIHandlerClick indexes mUpiHandlers directly.
        if (mUpiHandlers != null) {
            List<UPIDTO> handlerList = new ArrayList<>();
            for (UpiHandler handler : mUpiHandlers) {
                UPIDTO upidto = new UPIDTO();
                String name = handler.getText();
                upidto.setPackageName(handler.getText());
                upidto.setName(name);
                // The icon is the drawable named after the lowercased handler id. For the handler
                // id compared next, the icon of the installed app in amazonDto wins when one was
                // found; that only happens on the non-merchant-initiated path with the app
                // installed.
                int id = getResources().getIdentifier(handler.getId().toLowerCase(), "drawable", getLifecycleActivity().getPackageName());
                if(handler.getId().equalsIgnoreCase("amazon")){
                    if(amazonDto != null && amazonDto.getDrawable() != null)
                        upidto.setDrawable(amazonDto.getDrawable());
                    else if(id > 0)
                        upidto.setDrawable(getResources().getDrawable(id));
                }
                else if(id > 0)
                    upidto.setDrawable(getResources().getDrawable(id));
                handlerList.add(upidto);
            }
            GridLayoutManager mGridLayoutManager2 = new GridLayoutManager(getLifecycleActivity(), 3);
            rv_upi.setLayoutManager(mGridLayoutManager2);
            rv_upi.addItemDecoration(new ItemSpacingDecoration(VERTICAL_ITEM_SPACE));
            UpiAppAdapter.UpiClickListener listener2 = new UpiAppAdapter.UpiClickListener() {
                @Override
                public void handleUPIClick(int position) {
                   handleUPIHandlerClick(position);
                }
            };
            // Taps go to handleUPIHandlerClick, which only selects the handler and arranges the
            // PSP views; payment starts from the pay button.
            UpiAppAdapter adapter2 = new UpiAppAdapter(getLifecycleActivity(), handlerList, listener2);
            rv_upi.setAdapter(adapter2);
        }

        // Created here, after the grids and before the merchant-initiated block, because that
        // block sends requests at once. Moving this lower would leave mServiceManager null for
        // those calls.
        mService = new PaymentService();
        mServiceManager = new PaymentServiceManager(mService);
        // Merchant-initiated checkouts, where getMerchantInitiated is "Y", hide the selection
        // layout and choose a path from the request itself. All others show the layout and wait
        // for the user.
        if(checkoutData != null && pmiData != null) {
            // Direct requests from merchants
            if(checkoutData != null && checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")){
                // Only this branch reads the requested mode; for user-driven checkouts
                // reqPaymentMode stays null.
                reqPaymentMode = getArguments().getString("belbevel.payment.requestedPaymentMode");
                lyt_upi.setVisibility(View.GONE);
                // The request's payment method token is used as the bank code, and the consumer
                // VPA feeds the collect paths below.
                String reqBankCode = checkoutData.getMerchantRequestPayload().getPayment().getMethod().getToken();
                vpa = checkoutData.getMerchantRequestPayload().getConsumer().getVpa();
                // If the request has no token, take the first UPI intent bank code
                if (reqBankCode != null && !reqBankCode.isEmpty()) {
                    selected_bank_code = reqBankCode;
                } else {
                    // With no token, the first UPIIntent top bank is used, or the first other bank
                    // when the top count is zero.
                    if (pmiData.getBanks().getUPIIntent().getTopBanksCount() > 0) {
                        Bank b = pmiData.getBanks().getUPIIntent().getTopBanks().get(0);
                        selected_bank_code = b.getBankCode();
                    } else {
                        Bank b = pmiData.getBanks().getUPIIntent().getOtherBanks().get(0);
                        selected_bank_code = b.getBankCode();
                    }
                }
                // An isRegistration value of "Y" sets rememberVault, so collect requests from this
                // checkout go out as TWUR.
                if(checkoutData.getMerchantRequestPayload().getTransaction().getIsRegistration().equalsIgnoreCase("Y"))
                    rememberVault = true;
                else
                    rememberVault = false;
                // An explicit "UPIIntent" or "UPICollect" mode skips the bank-list matching in the
                // else branch below.
                if (selected_bank_code != null) {
                    if (reqPaymentMode != null && (reqPaymentMode.equalsIgnoreCase("UPIIntent") ||
                            reqPaymentMode.equalsIgnoreCase("UPICollect"))) {
                        // UPIIntent sends a TUI request in MODE_APPS. With no app tapped, upiPos
                        // stays -1, and the TWU handler targets the package named in the request's
                        // UpiDto.
                        if (reqPaymentMode.equalsIgnoreCase("UPIIntent")) {
                            selectedMode = MODE_APPS;
                            callUPICreateTxn(selected_bank_code);
                        } else if (reqPaymentMode.equalsIgnoreCase("UPICollect")) {
                            // UPICollect shows a non-cancelable loader and validates the request
                            // VPA. When validation succeeds, callVPAFromUser sees that loader
                            // showing and does not open a second one.
                            selectedMode = MODE_VPA;
                            showProgressBar(false);
                            checkIfValidVPA(vpa);
                        }
                    } else {
                        // The three membership checks below are separate ifs, so a bank code
                        // listed in more than one group runs each matching block in turn.
                        if (pmiData.getBanks().getUPIIntent() != null) {
                            List<String> upiBankList = new ArrayList<>();
                            List<Bank> topUPIBanks = pmiData.getBanks().getUPIIntent().getTopBanks();
                            if (topUPIBanks != null) {
                                for (Bank bank : topUPIBanks) {
                                    upiBankList.add(bank.getBankCode());
                                }
                            }
                            List<Bank> otherUPIBanks = pmiData.getBanks().getUPIIntent().getOtherBanks();
                            if (otherUPIBanks != null) {
                                for (Bank bank : otherUPIBanks) {
                                    upiBankList.add(bank.getBankCode());
                                }
                            }
                            // A UPIIntent bank code starts MODE_APPS only when at least one UPI
                            // app is installed; with none installed this block does nothing.
                            if (upiBankList.contains(selected_bank_code)) {
                                if (apps != null && apps.size() > 0) {
                                    btnVPA.setVisibility(View.GONE);
                                    rv_upi.setVisibility(View.GONE);
                                    lytNote.setVisibility(View.GONE);
                                    selectedMode = MODE_APPS;
                                    // The host receives an empty FragmentPaymentData before the
                                    // request, just as it does from the pay button.
                                    data = new FragmentPaymentData();
                                    dataPasser.cardDataFromFragment(data);
                                    callUPICreateTxn(selected_bank_code);
                                }
                            }
                        }
                        if (pmiData.getUpiHandlers() != null) {
                            List<String> handlerBankList = new ArrayList<>();
                            List<UpiHandler> availableHandlersList = pmiData.getUpiHandlers();
                            if (availableHandlersList != null) {
                                for (UpiHandler handler : availableHandlersList) {
                                    handlerBankList.add(handler.getBankCode());
                                }
                            }
                            // A code owned by a UPI handler switches the screen to VPA entry with
                            // the request VPA filled in and the PSP row hidden.
                            if (handlerBankList.contains(selected_bank_code)) {
                                btnApps.setVisibility(View.GONE);
                                // performClick runs onClick at once, so it sets MODE_VPA and shows
                                // rv_upi before the button is hidden.
                                btnVPA.performClick();
                                btnVPA.setVisibility(View.GONE);
                                edtVPA.setText(vpa);
                                llPSP.setVisibility(View.GONE);
                                List<String> vpaBankList = new ArrayList<>();
                                List<Bank> topVPABanks = pmiData.getBanks().getUpi().getTopBanks();
                                if (topVPABanks != null) {
                                    for (Bank bank : topVPABanks) {
                                        vpaBankList.add(bank.getBankCode());
                                    }
                                }
                                List<Bank> otherVPABanks = pmiData.getBanks().getUpi().getOtherBanks();
                                if (otherVPABanks != null) {
                                    for (Bank bank : otherVPABanks) {
                                        vpaBankList.add(bank.getBankCode());
                                    }
                                }
                                // A code that is also a collect bank is validated and paid
                                // straight away through the request VPA.
                                if (vpaBankList.contains(selected_bank_code)) {
                                    selectedMode = MODE_VPA;
                                    checkIfValidVPA(vpa);
                                } else {
                                    // Otherwise every handler with this bank code chooses the
                                    // path: configurations lead to a MODE_GPAY TUI request, PSP
                                    // suffixes gate the VPA, and a handler with neither validates
                                    // the VPA as it is.
                                    for(UpiHandler handler: mUpiHandlers){
                                        if(selected_bank_code.equalsIgnoreCase(handler.getBankCode())){
                                            vpa = checkoutData.getMerchantRequestPayload().getConsumer().getVpa();
                                            UpiConfiguration[] configurations = handler.getConfigurations();
                                            if(configurations != null && configurations.length > 0){
                                                selectedMode = MODE_GPAY;
                                                callUPICreateTxn(selected_bank_code);
                                            }else if(handler.getPsp() != null && handler.getPsp().length == 1){
                                                // The check is a plain suffix test with no "@". For
                                                // example PSP "psp1" accepts "abc@psp1", and also
                                                // any VPA whose text ends in "psp1".
                                                if(vpa != null && !vpa.isEmpty() && vpa.endsWith(handler.getPsp()[0])){
                                                    selectedMode = MODE_VPA;
                                                    checkIfValidVPA(vpa);
                                                }else {
                                                    ((PaymentActivity) getLifecycleActivity()).transactionError("ERROR_BELBEVEL_011", "Kindly enter your valid VPA to proceed.");
                                                }
                                            }else if(handler.getPsp() != null && handler.getPsp().length > 1){
                                                // Scans the PSPs in order, and the first suffix that
                                                // matches starts validation.
                                                for(int i = 0; i< handler.getPsp().length; i++){
                                                    if(vpa != null && !vpa.isEmpty() && vpa.endsWith(handler.getPsp()[i])){
                                                        selectedMode = MODE_VPA;
                                                        checkIfValidVPA(vpa);
                                                        break;
                                                    }else if (i == handler.getPsp().length - 1) {
                                                        // Only when no PSP matches.
                                                        ((PaymentActivity) getLifecycleActivity()).transactionError("ERROR_BELBEVEL_011", "Kindly enter your valid VPA to proceed.");
                                                    }
                                                }
                                            }else {
                                                selectedMode = MODE_VPA;
                                                checkIfValidVPA(vpa);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // On a code match in either SDK list, the VPA and handler views are hidden
                        // and the host gets empty data. A payment starts only when the matched
                        // bank's name equals the compared literal; break then ends the scan of
                        // that list.
                        if (pmiData.getBanks().getUPIIntentSDK() != null) {
                            List<String> upiSDKBankList = new ArrayList<>();
                            List<Bank> topUPISDKBanks = pmiData.getBanks().getUPIIntentSDK().getTopBanks();
                            if (topUPISDKBanks != null) {
                                for (Bank bank : topUPISDKBanks) {
                                    upiSDKBankList.add(bank.getBankCode());
                                    if (bank.getBankCode() != null && bank.getBankCode().equalsIgnoreCase(selected_bank_code)) {
                                        btnVPA.setVisibility(View.GONE);
                                        rv_upi.setVisibility(View.GONE);
                                        lytNote.setVisibility(View.GONE);
                                        data = new FragmentPaymentData();
                                        dataPasser.cardDataFromFragment(data);
                                        if(bank.getBankName() != null && bank.getBankName().equalsIgnoreCase("PhonePe")) {
                                            selectedMode = MODE_PHONEPE;
                                            callUPICreateTxn(selected_bank_code);
                                            break;
                                        }
                                    }
                                }
                            }
                            // The other-banks list is scanned as well, even after a match in the
                            // top list.
                            List<Bank> otherUPISDKBanks = pmiData.getBanks().getUPIIntentSDK().getOtherBanks();
                            if (otherUPISDKBanks != null) {
                                for (Bank bank : otherUPISDKBanks) {
                                    upiSDKBankList.add(bank.getBankCode());
                                    if (bank.getBankCode() != null && bank.getBankCode().equalsIgnoreCase(selected_bank_code)) {
                                        btnVPA.setVisibility(View.GONE);
                                        rv_upi.setVisibility(View.GONE);
                                        lytNote.setVisibility(View.GONE);
                                        data = new FragmentPaymentData();
                                        dataPasser.cardDataFromFragment(data);
                                        if(bank.getBankName() != null && bank.getBankName().equalsIgnoreCase("PhonePe")) {
                                            selectedMode = MODE_PHONEPE;
                                            callUPICreateTxn(selected_bank_code);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }else {
                // For user-driven checkouts, prepareListData presets selected_bank_code to the
                // first collect bank, so the VPA path has a code before any handler tap.
                lyt_upi.setVisibility(View.VISIBLE);
                prepareListData();
                // The apps button is shown when at least one UPI app is installed and UPIIntent
                // has any bank; it may already be visible from the SDK block.
                if(apps!= null && apps.size() > 0) {
                    if (pmiData.getBanks().getUPIIntent().getTopBanksCount() > 0)
                        btnApps.setVisibility(View.VISIBLE);
                    if (pmiData.getBanks().getUPIIntent().getOtherBanksCount() > 0)
                        btnApps.setVisibility(View.VISIBLE);
                }
                // With no apps button, VPA mode opens at once and its button is hidden, leaving
                // collect as the only choice.
                if (btnApps.getVisibility() == View.GONE) {
                    btnVPA.performClick();
                    btnVPA.setVisibility(View.GONE);
                }
                // With apps available and at least one collect bank, both buttons are offered and
                // the user picks.
                if (btnApps.getVisibility() == View.VISIBLE) {
                    if (pmiData.getBanks().getUpi() != null && (pmiData.getBanks().getUpi().getTopBanksCount() > 0 || pmiData.getBanks().getUpi().getOtherBanksCount() > 0))
                        btnVPA.setVisibility(View.VISIBLE);
                }
                // Apps only: the apps grid opens and the VPA button is hidden. For example, with
                // two apps installed, one UPIIntent top bank and getUpi() null, btnApps is
                // visible, the check above shows no VPA button, and this branch opens the grid.
                if (btnApps.getVisibility() == View.VISIBLE && (pmiData.getBanks().getUpi() == null || (pmiData.getBanks().getUpi().getTopBanksCount() == 0 && pmiData.getBanks().getUpi().getOtherBanksCount() == 0))) {
                    btnApps.performClick();
                    btnVPA.setVisibility(View.GONE);
                }

            }
        }
        return v;
    }

    /**
     * Picks the first bank with a non-null code, scanning top banks before other banks. A list is
     * scanned only when its count is above zero. If no such bank exists, selected_bank_code keeps
     * its current value.
     */
    private void prepareListData() {
        UpiBanks upiBanks = pmiData.getBanks().getUpi();
        if(upiBanks!= null) {
            int topBanksCount = upiBanks.getTopBanksCount();
            int otherBanksCount = upiBanks.getOtherBanksCount();

            if (topBanksCount > 0) {
                List<Bank> topBanks = upiBanks.getTopBanks();
                if (topBanks != null) {
                    for (Bank b : topBanks) {
                        if (b != null && b.getBankCode() != null) {
                            selected_bank_code = b.getBankCode();
                            return;
                        }
                    }
                }
            }
            if (otherBanksCount > 0) {
                List<Bank> otherBanks = upiBanks.getOtherBanks();
                if (otherBanks != null) {
                    for (Bank b : otherBanks) {
                        if (b != null && b.getBankCode() != null) {
                            selected_bank_code = b.getBankCode();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only PERMISSION_REQUEST_CODE is handled here; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // The map is preset with write permission granted, so a result whose arrays lack that
            // permission, such as empty arrays, is read as granted and starts the download.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            // When granted, the icon is downloaded and DownloadsImage adds the entry afterwards.
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadsImage().execute(Constant.getGatewayUrl() + "/cdn/icons/amazonpay.png");
            } else {
                // When denied, amazonDto is added with the launcher icon it got from the package
                // manager, and the grid is refreshed.
                appsList.add(amazonDto);
                upiIntentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Downloads an icon from the URL in strings[0], caches it in the same file that onCreateView
     * checks, sets it on amazonDto and then adds amazonDto to the apps grid.
     */
    class DownloadsImage extends AsyncTask<String, Void, Void> {

        private String dirPath;

        @Override
        protected Void doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(strings[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Bitmap image = null;
            // On an IOException, image stays null and is still passed to saveToInternalStorage.
            try (InputStream in = url.openConnection().getInputStream()) {
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on the background thread. The file write happens here; appsList gets the entry
            // and the adapter is told in onPostExecute, on the main thread.
            dirPath = saveToInternalStorage(image);
            return null;
        }

        /**
         * Writes the bitmap as PNG to the same private directory and file name that onCreateView
         * checks, so a later onCreateView finds it and skips the download. It then reads the file
         * back as the icon of amazonDto and returns the directory path.
         */
        private String saveToInternalStorage(Bitmap bitmapImage) {
            ContextWrapper cw = new ContextWrapper(getLifecycleActivity());
            // Private app directory for the downloaded icon
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, "amazon.png");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs in finally, so the decode and the amazonDto update are attempted even
                    // when compress failed.
                    fos.flush();
                    fos.close();
                    Drawable d = Drawable.createFromPath(mypath.getAbsolutePath());
                    // amazonDto keeps its launcher icon when the written file does not decode.
                    if(d != null)
                        amazonDto.setDrawable(d);
                    // Asks the media scanner to index the file; the completion callback does
                    // nothing.
                    MediaScannerConnection.scanFile(getLifecycleActivity(), new String[]{mypath.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return directory.getAbsolutePath();
        }

        /**
         * Runs on the main thread after doInBackground, and adds amazonDto even when the download
         * or the decode failed; in that case it still has the launcher icon.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            appsList.add(amazonDto);
            upiIntentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a status code to an error label and reports it through the host's transactionError,
     * with the code passed as a string. For example 409 reports "409" with "Buyer Account Error";
     * any code not listed gets "Internal error".
     */
    private void handleResultStatusCode(int statusCode) {
        switch (statusCode) {
            case 405:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Merchant Account Error");
                break;
            case 8:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Internal Error");
                break;
            case 10:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Developer Error");
                break;
            case 412:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Unsupported API Version");
                break;
            case 409:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Buyer Account Error");
                break;
            default:
                ((PaymentActivity) getLifecycleActivity()).transactionError(statusCode + "", "Internal error");
                break;
        }
    }

    /**
     * Builds a fresh Checkout holding only the identifiers, amount, currency, date, consumer id,
     * token and request type "SV", so the shared checkoutData is left unchanged. The answer
     * arrives as SvResponseEvent or SvErrorEvent.
     */
    private void makeSVCall() {

        try {
            // When offline, it posts NetworkOfflineEvent(false) and sends nothing. No SV response
            // follows, so the poll chain stops here.
            if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                EventBus.getDefault().post(new NetworkOfflineEvent(false));
            } else {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        Checkout checkoutDataSave = new Checkout();
                        checkoutDataSave.setMerchantIdentifier(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        checkoutDataSave.setTransactionDeviceIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getDeviceIdentifier());
                        checkoutDataSave.setTransactionAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        checkoutDataSave.setTransactionCurrency(checkoutData.getMerchantRequestPayload().getTransaction().getCurrency());
                        // A leading "TPS" is removed before sending. For example "TPS12345" is
                        // sent as "12345", and "12345" is sent unchanged.
                        if(txnID != null)
                            checkoutDataSave.setTransactionToken(txnID.startsWith("TPS")? txnID.replace("TPS",""): txnID);
                        checkoutDataSave.setTransactionDateTime(checkoutData.getMerchantRequestPayload().getTransaction().getDateTime());
                        checkoutDataSave.setTransactionRequestType("SV");
                        checkoutDataSave.setConsumerIdentifier(checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier());
                        request_payload = checkoutDataSave.getMerchantRequestPayload();
                        // Only MODE_APPS opens a loader here, and only when none is up; in other
                        // modes the loader from the earlier request is still showing.
                        if(selectedMode == MODE_APPS && mLoading == null)
                            showProgressBar(false);
                        mServiceManager.callSVRequest(request_payload, getLifecycleActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a T request with method type "N" and bankCode as the token, and shows the activity's
     * own loader. The answer arrives as TransactionResponseEvent or TransactionErrorEvent; a null
     * or empty bankCode only logs.
     */
    private void networkCallWithBankCode(String bankCode) {
        if (bankCode != null && !bankCode.isEmpty()) {
            Constant.showOutputLog(FRAGMENT_TAG, " ==>>  BankCode is : " + selected_bank_code);

            try {
                if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                    EventBus.getDefault().post(new NetworkOfflineEvent(false));
                } else {
                    try {
                        if (checkoutData != null) {
                            startTime = new Date();
                            // These setters change the shared checkoutData, so later requests
                            // built from it carry these values unless they overwrite them.
                            checkoutData.setTransactionRequestType("T");
                            checkoutData.setPaymentMethodType("N");
                            checkoutData.setPaymentMethodToken(bankCode);
                            request_payload = checkoutData.getMerchantRequestPayload();
                            ((PaymentActivity) getLifecycleActivity()).showProgressLoader();
                            mServiceManager.callTRequest(request_payload, getLifecycleActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            Constant.showOutputLog(FRAGMENT_TAG, " BankCode is EMPTY or NULL");
        }

    }

    /**
     * Handles the answer to networkCallWithBankCode. On success it passes the payment method to
     * prepareWebviewData; a null response only logs a FAIL event.
     */
    @Subscribe
    public void onEvent(TransactionResponseEvent tResponse) {
        Constant.showOutputLog(FRAGMENT_TAG, "got T response");
        hideProgressBar();
        if (tResponse.getResponse() != null) {
            EventLogger.callEventLogging("T", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "PASS", checkoutData, FRAGMENT_TAG, bankName, "", "",mServiceManager , getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, tResponse.getResponse().toString());
            try {
                // An empty error code marks success. A response without an error object throws and
                // is reported as ERROR_BELBEVEL_003.
                if (tResponse.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    PaymentMethodResponse methodResponse = tResponse.getResponse().getPaymentMethod();
                    if (methodResponse != null) {
                        prepareWebviewData(methodResponse);
                    } else {
                        Constant.showOutputLog(FRAGMENT_TAG, "got NULL PaymentMethod value in T response");
                    }
                } else {
                    ((PaymentActivity) getLifecycleActivity()).transactionError(tResponse.getResponse().getPaymentMethod().getError().getCode(), tResponse.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("T", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "",mServiceManager , getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null T response");
        }
    }

    /**
     * Logs the failure, closes the fragment loader and shows ERROR_BELBEVEL_100 with the error
     * description.
     */
    @Subscribe
    public void onEvent(TransactionErrorEvent tError) {
        EventLogger.callEventLogging("T", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
        hideProgressBar();
        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", tError.getError().getDesc());
    }

    /**
     * Asks the server for the outcome of a MODE_PHONEPE debit, sending the merchant identifier,
     * selected_bank_code, txnID and amount. onActivityResult calls it whenever the debit intent
     * returns with one of the handled result codes.
     */
    public void callPhonePeVerify(){
        try {
            if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                EventBus.getDefault().post(new NetworkOfflineEvent(false));
            } else {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        PhonePeVerifyRequest phonePeVerifyRequest = new PhonePeVerifyRequest();
                        phonePeVerifyRequest.setLID(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        phonePeVerifyRequest.setBankcode(selected_bank_code);
                        phonePeVerifyRequest.setTranid(txnID);
                        phonePeVerifyRequest.setAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        // A non-cancelable loader stays up while the verify request is in flight.
                        showProgressBar(false);
                        mServiceManager.callPhonePeVerifyRequest(phonePeVerifyRequest, getLifecycleActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            }
        } catch (Exception e) {
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends a TUI request with bankCode as the token. selectedMode must be set before this call,
     * because the TWU/TUI response handler branches on it to choose what to launch.
     */
    public void callUPICreateTxn(String bankCode){
        try {
            if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                EventBus.getDefault().post(new NetworkOfflineEvent(false));
            } else {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        checkoutData.setTransactionRequestType("TUI");
                        checkoutData.setPaymentMethodToken(bankCode);
                        request_payload = checkoutData.getMerchantRequestPayload();
                        // Each call builds and shows a new non-cancelable loader.
                        showProgressBar(false);
                        mServiceManager.callTUIRequest(request_payload, getLifecycleActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * Sends the collect request, TWUR when rememberVault is true and TWU otherwise, through the
     * same service call that callUPICreateTxn uses. It is reached only after GetJsonTask reports
     * the VPA as valid.
     */
    public void callVPAFromUser(String bankCode) {

        try {
            if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                EventBus.getDefault().post(new NetworkOfflineEvent(false));
            } else {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        String mode = rememberVault ? "TWUR" : "TWU";
                        checkoutData.setTransactionRequestType(mode);
                        checkoutData.setPaymentMethodToken(bankCode);
                        request_payload = checkoutData.getMerchantRequestPayload();
                        // Opens a loader only when none is showing, so the loader from the
                        // UPICollect path stays the only one.
                        if(mLoading == null || !mLoading.isShowing())
                            showProgressBar(false);
                        mServiceManager.callTUIRequest(request_payload, getLifecycleActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }


    /**
     * Opens the bank page for subtype "NET". The ACS parameter maps become one URL-encoded form
     * body, which goes to WebViewActivity; any other subtype only logs, and any exception shows
     * ERROR_BELBEVEL_003.
     */
    private void prepareWebviewData(PaymentMethodResponse defaultUPIResponse) {
        try {
            Map<String, String> payLoadKeyValue = new HashMap<String, String>();
            StringBuilder postData = new StringBuilder();
            List payload = new ArrayList();

            String auth_type = defaultUPIResponse.getAuthentication().getSubType();
            if (auth_type != null && auth_type.equalsIgnoreCase("NET")) {
                String acs_url;
                acs_url = defaultUPIResponse.getACS().getBankAcsUrl();
                if (acs_url != null && !acs_url.equalsIgnoreCase("")) {
                    payload = defaultUPIResponse.getACS().getBankAcsParams();
                    Intent webViewActivity = new Intent(getLifecycleActivity(), WebViewActivity.class);
                    webViewActivity.putExtra("web_url", acs_url);
                    // Entries from all parameter maps are merged into one map, so a key repeated
                    // in a later map overwrites the earlier value.
                    if (payload.size() > 0) {
                        for (Object paramMap : payload) {
                            for (Object entry : ((Map) paramMap).entrySet()) {
                                Map.Entry paramEntry = (Map.Entry) entry;
                                payLoadKeyValue.put(paramEntry.getKey().toString(), paramEntry.getValue().toString());
                            }
                        }
                        // Only the values are URL-encoded, and pairs follow HashMap order, not
                        // list order. For example [{a:1},{b:"x y"}] gives "a=1&b=x+y" or
                        // "b=x+y&a=1" once the trailing "&" is cut.
                        for (Object s : payLoadKeyValue.keySet()) {
                            postData.append(s.toString() + "=" + URLEncoder.encode(payLoadKeyValue.get(s.toString()), "UTF-8") + "&");
                        }
                        webViewActivity.putExtra("req_load_type", "posturl");
                        String value = postData.toString();
                        String substring = value.substring(0, value.length() - 1);
                        webViewActivity.putExtra("req_load_type_param", substring);
                    } else {
                        // With no parameters, the page is still loaded as a POST, with an empty
                        // body.
                        webViewActivity.putExtra("req_load_type", "posturl");
                        webViewActivity.putExtra("req_load_type_param", "");
                    }
                    // Started from the activity, so the result goes to the activity under
                    // REQUEST_WEB_VIEW and not to this fragment's onActivityResult.
                    getLifecycleActivity().startActivityForResult(webViewActivity, PaymentActivity.REQUEST_WEB_VIEW);
                } else {
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                }
            } else {
                Constant.showOutputLog(FRAGMENT_TAG, "subtype is not NET type=================>>>");
            }
        } catch (Exception e) {
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /*
     * Invoked when the TWU/TUI response comes.
     * */
    @Subscribe
    public void onEvent(TwuResponseEvent tSVResponse) {
        Constant.showOutputLog(FRAGMENT_TAG, "got TWU response");
        // MODE_APPS, MODE_GPAY and MODE_PHONEPE drop the loader at once. In MODE_VPA it stays up
        // through the 0398 path and the SV polling that follows.
        if (selectedMode == MODE_APPS || selectedMode == MODE_GPAY || selectedMode == MODE_PHONEPE)
            hideProgressBar();
        if (tSVResponse.getResponse() != null) {
            // Response time is measured from the startTime set by callUPICreateTxn or
            // callVPAFromUser.
            long responseTime = (new Date()).getTime() - startTime.getTime();
            EventLogger.callEventLogging(rememberVault? "TWUR" : "TWU", "click", "button:UPISubmit", responseTime, "PASS", checkoutData, FRAGMENT_TAG, bankName, "", "",mServiceManager , getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, tSVResponse.getResponse().toString());

            try {
                // Only status 0398 goes on to a payment step. Any other status ends the flow:
                // merchant-initiated checkouts get a transactionError with the status code and
                // message; others return the response as RESULT_OK inside a Checkout and finish.
                if (!tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0398")) {
                    hideProgressBar();
                    if (checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                        ((PaymentActivity) getLifecycleActivity()).transactionError(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode(), tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusMessage());
                    }else{
                        Intent intent = new Intent();
                        Checkout codeCheckoutData = new Checkout();
                        codeCheckoutData.setMerchantResponsePayload(tSVResponse.getResponse());
                        intent.putExtra("checkoutData", codeCheckoutData);
                        getLifecycleActivity().setResult(Activity.RESULT_OK, intent);
                        if (alertDialog.isShowing()) {
                            try {
                                alertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        getLifecycleActivity().finish();
                    }
                } else {
                    if (selectedMode == MODE_APPS) {
                        vpa = null;
                        String prefix = null, suffix = null, currency = null;
                        String additionalDetails = tSVResponse.getResponse().getMerchantAdditionalDetails();
                        if (additionalDetails != null && !additionalDetails.isEmpty()) {
                            // Example: "{vpa_name:abc}{currency:INR}{prefix:P}" splits into
                            // "{vpa_name:abc", "currency:INR" and "prefix:P}". Stripping braces
                            // gives vpa "abc", currency "INR" and prefix "P".
                            String[] detailPieces = additionalDetails.split("\\}\\{");
                            if (detailPieces != null && detailPieces.length > 0) {
                                for (int i = 0; i < detailPieces.length; i++) {
                                    // Keys are tested in the order vpa_name, currency, prefix,
                                    // suffix, so a piece that contains two key words counts for
                                    // the earlier one. Only the text between the first and second
                                    // colon is kept, so "a:b:c" yields "b".
                                    String tmp = detailPieces[i];
                                    tmp = tmp.replace("{", "").replace("}", "");
                                    if (tmp.contains(VPA_NAME)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            vpa = argsTemp[1];
                                        }
                                    } else if (tmp.contains(CURRENCY)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            currency = argsTemp[1];
                                        }
                                    } else if (tmp.contains(PREFIX)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            prefix = argsTemp[1];
                                        }
                                    } else if (tmp.contains(SUFFIX)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            suffix = argsTemp[1];
                                        }
                                    }
                                }
                            }
                        }
                        // txnID changes only when the response carries a non-empty identifier;
                        // otherwise the earlier value stays.
                        if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction() != null){
                            if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null &&
                                    !tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()){
                                txnID = tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                            }
                        }
                        // The intent is launched only when vpa, currency and txnID are all
                        // present. Otherwise the method returns with the loader already closed and
                        // nothing launched.
                        if (vpa != null && !vpa.isEmpty() && currency != null && !currency.isEmpty()
                                && txnID != null && !txnID.isEmpty()) {
                            // Values are appended as they are, without URL encoding.
                            StringBuilder uriSb = new StringBuilder("upi://pay?");
                            uriSb.append("pn=").append(pmiData.getMerchantName());
                            uriSb.append("&");
                            uriSb.append("pa=").append(vpa);
                            uriSb.append("&");
                            // Uses the merchant category code unless it is "0" or empty, in which
                            // case DEFAULT_MERCHANT_CODE goes in.
                            uriSb.append("mc=").append(!pmiData.getMerchantCategoryCode().equalsIgnoreCase("0") && !pmiData.getMerchantCategoryCode().isEmpty()? pmiData.getMerchantCategoryCode() : DEFAULT_MERCHANT_CODE);
                            uriSb.append("&");
                            // The prefix is put in front only when txnID lacks "TPS" and a prefix
                            // exists. For example prefix "P" with "123" gives "tr=P123", "TPS123"
                            // gives "tr=TPS123", and no prefix gives "tr=123".
                            uriSb.append("tr=").append(txnID.startsWith("TPS") || prefix == null || prefix.isEmpty()? "" : prefix).append(txnID);
                            uriSb.append("&");
                            uriSb.append("am=").append(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                            uriSb.append("&");
                            uriSb.append("cu=").append(currency);
                            String uriString = uriSb.toString();
                            Intent intentUPI = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                            // A merchant that asked for UPIIntent names the target app in its own
                            // UpiDto. Otherwise the app tapped in the grid, stored in upiPos,
                            // receives the intent; with none tapped, Android offers the UPI apps.
                            if(reqPaymentMode != null && reqPaymentMode.equalsIgnoreCase("UPIIntent"))
                                intentUPI.setPackage(checkoutData.getMerchantRequestPayload().getMerchantAdditionalParams().getUpiDto().getPackageName());
                            else if (upiPos > -1)
                                intentUPI.setPackage(appsList.get(upiPos).getPackageName());
                            // Started from the fragment, so the UPI app's answer arrives in this
                            // fragment's onActivityResult under CALL_UPI.
                            startActivityForResult(intentUPI, CALL_UPI);
                        } else {
                            return;
                        }
                    }
                    else if (selectedMode == MODE_VPA) {
                        // MODE_VPA: the collect request has gone out, so polling begins after a
                        // delay. The first wait uses millisInFuture, 30000 on a fresh fragment,
                        // and onFinish lowers it to 10000 for later polls; for example the first
                        // SV call comes about 30 s after this response, then every 10 s.
                        if (tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction() != null) {
                            if (tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null &&
                                    !tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()) {
                                txnID = tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                            }
                        }
                        timer = new CountDownTimer(millisInFuture, countDownInterval) {
                            @Override
                            public void onTick(long leftTimeInMilliseconds) {
                            }

                            @Override
                            public void onFinish() {
                                millisInFuture = 10000;
                                makeSVCall();
                            }
                        }.start();
                    } else if(selectedMode == MODE_PHONEPE){
                        // MODE_PHONEPE hands the ACS debit URL and its parameters to the payment
                        // app under PaymentModesActivity.PHONEPE_PACKAGE.
                        vpa = null;
                        if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction() != null){
                            if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null &&
                                    !tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()){
                                txnID = tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                            }
                        }
                        if (txnID != null && !txnID.isEmpty()) {
                            PaymentMethodResponse response = tSVResponse.getResponse().getPaymentMethod();
                            if(response != null && response.getACS() != null){
                                String debitUrl = response.getACS().getBankAcsUrl();
                                // Index 0 of the ACS params holds the request body and index 1 the
                                // callback URL. A list with fewer than two entries throws, and the
                                // outer catch reports ERROR_BELBEVEL_003.
                                String bodyParams = (String) response.getACS().getBankAcsParams().get(0);
                                String method = response.getACS().getBankAcsHttpMethod();
                                String callbackUrl = (String) response.getACS().getBankAcsParams().get(1);
                                // All four values must be non-empty; if not, nothing is launched
                                // and the loader is already closed.
                                if (debitUrl != null && !debitUrl.isEmpty() && bodyParams != null && !bodyParams.isEmpty()  && method != null && !method.isEmpty()  && callbackUrl != null && !callbackUrl.isEmpty()) {
                                    Map<String, String> customHeaders = new HashMap<String, String>();
                                    // The callback URL and POST call mode go to the app as a
                                    // HashMap under the "headers" extra.
                                    customHeaders.put("X-CALLBACK-URL", callbackUrl);
                                    customHeaders.put("X-CALL-MODE", "POST");
                                    // The PhonePe app takes the debit; its answer comes back to
                                    // onActivityResult under PHONEPE_DEBIT_REQUEST_CODE.
                                    Intent intentPhonePe = new Intent(Intent.ACTION_VIEW, Uri.parse(debitUrl));
                                    intentPhonePe.setPackage(PaymentModesActivity.PHONEPE_PACKAGE);
                                    intentPhonePe.putExtra("body", bodyParams);
                                    intentPhonePe.putExtra("method", method);
                                    intentPhonePe.putExtra("headers", (HashMap<String, String>) customHeaders);
                                    startActivityForResult(intentPhonePe, PHONEPE_DEBIT_REQUEST_CODE);
                                }
                            }
                        }
                    } else if(selectedMode == MODE_GPAY){
                        // MODE_GPAY parses merchantAdditionalDetails into vpa, currency and prefix
                        // in the same way as the MODE_APPS branch, then builds requests for the
                        // Wallet PaymentsClient.
                        vpa = null;
                        String prefix = null, suffix = null, currency = null;
                        String additionalDetails = tSVResponse.getResponse().getMerchantAdditionalDetails();
                        if (additionalDetails != null && !additionalDetails.isEmpty()) {
                            String[] detailPieces = additionalDetails.split("\\}\\{");
                            if (detailPieces != null && detailPieces.length > 0) {
                                for (int i = 0; i < detailPieces.length; i++) {
                                    String tmp = detailPieces[i];
                                    tmp = tmp.replace("{", "").replace("}", "");
                                    if (tmp.contains(VPA_NAME)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 0) {
                                            vpa = argsTemp[1];
                                        }
                                    } else if (tmp.contains(CURRENCY)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 0) {
                                            currency = argsTemp[1];
                                        }
                                    } else if (tmp.contains(PREFIX)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            prefix = argsTemp[1];
                                        }
                                    } else if (tmp.contains(SUFFIX)) {
                                        String[] argsTemp = tmp.split(":");
                                        if (argsTemp != null && argsTemp.length > 1) {
                                            suffix = argsTemp[1];
                                        }
                                    }
                                }
                            }
                        }
                        if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction() != null){
                            if(tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier() != null &&
                                    !tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier().isEmpty()){
                                txnID = tSVResponse.getResponse().getPaymentMethod().getPaymentTransaction().getIdentifier();
                            }
                        }
                        if (vpa != null && !vpa.isEmpty() && currency != null && !currency.isEmpty()
                                && txnID != null && !txnID.isEmpty()) {
                            // Google Pay in-app payment request
                            final JSONObject paymentDataRequest = new JSONObject();
                            // Google Pay is-ready-to-pay request
                            final JSONObject readyToPayRequest = new JSONObject();
                            try {
                                // Builds an API 2.0 request with a FINAL total in the parsed
                                // currency and one UPI method. A JSONException part way leaves
                                // partly filled objects, which are still sent below.
                                paymentDataRequest.put("apiVersion", 2);
                                paymentDataRequest.put("apiVersionMinor", 0);
                                JSONObject transactionInfo = new JSONObject();
                                transactionInfo.put("currencyCode", currency);
                                transactionInfo.put("totalPriceStatus", "FINAL");
                                transactionInfo.put("totalPrice", checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                                paymentDataRequest.put("transactionInfo", transactionInfo);
                                JSONObject upiMethod = new JSONObject();
                                upiMethod.put("type", "UPI");
                                JSONObject parameters = new JSONObject();
                                parameters.put("payeeVpa", vpa);
                                parameters.put("payeeName", pmiData.getMerchantName());
                                // The reference is txnID with "TPS" put in front, for example
                                // "123" gives "TPS123", while transactionId carries txnID
                                // unchanged.
                                parameters.put("transactionReferenceId", "TPS" + txnID);
                                parameters.put("mcc", pmiData.getMerchantCategoryCode());
                                parameters.put("transactionId", txnID);
                                upiMethod.put("parameters", parameters);
                                JSONObject tokenizationSpecification = new JSONObject();
                                tokenizationSpecification.put("type", "DIRECT");
                                upiMethod.put("tokenizationSpecification", tokenizationSpecification);
                                JSONArray allowedPaymentMethods = new JSONArray();
                                allowedPaymentMethods.put(upiMethod);
                                paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods);
                                // Holds only the UPI method type and is used to ask whether the
                                // client can pay at all before the full request is sent.
                                readyToPayRequest.put("apiVersion", 2);
                                readyToPayRequest.put("apiVersionMinor", 0);
                                JSONObject readyUpiMethod = new JSONObject();
                                readyUpiMethod.put("type", "UPI");
                                JSONArray readyAllowedPaymentMethods = new JSONArray();
                                readyAllowedPaymentMethods.put(readyUpiMethod);
                                readyToPayRequest.put("allowedPaymentMethods", readyAllowedPaymentMethods);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // isReadyToPay answers asynchronously. Only a true result leads to
                            // loadPaymentData; false, an exception or a failed task does nothing
                            // more, and the loader was already closed at the start of this
                            // handler.
                            final PaymentsClient paymentsClient = Wallet.getPaymentsClient();
                            try {
                                paymentsClient.isReadyToPay(getLifecycleActivity(), readyToPayRequest.toString()).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                    @Override
                                    public void onComplete(Task<Boolean> task) {
                                        try {
                                            if (task.getResult(RuntimeException.class)) {
                                                hideProgressBar();
                                                // Passing this fragment sends the sheet's result to
                                                // this fragment's onActivityResult under
                                                // GOOGLE_PAY_REQUEST_CODE.
                                                paymentsClient.loadPaymentData(UPIFragmentTest.this, paymentDataRequest.toString(), GOOGLE_PAY_REQUEST_CODE);
                                            }
                                        } catch (RuntimeException e) {
                                        } catch (NoSuchAlgorithmException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        } else {
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            // A null response closes the loader and logs FAIL; no error is shown and the screen
            // stays open.
            hideProgressBar();
            long responseTime = (new Date()).getTime() - startTime.getTime();
            EventLogger.callEventLogging(rememberVault? "TWUR" : "TWU", "click", "button:UPISubmit", responseTime, "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "",mServiceManager , getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null TWD response");
        }
    }

    /**
     * Logs the failure, closes the fragment loader and shows ERROR_BELBEVEL_100 with the error
     * description; no poll is scheduled.
     */
    @Subscribe
    public void onEvent(TwuErrorEvent twuError) {
        long responseTime = (new Date()).getTime() - startTime.getTime();
        EventLogger.callEventLogging(rememberVault ? "TWUR" : "TWU", "click", "button:UPISubmit", responseTime, "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
        hideProgressBar();
        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", twuError.getError().getDesc());
    }

    /**
     * Each SV answer either schedules the next poll, ends with pending or abort once the mode's
     * limit is passed, or ends the flow on a final status.
     */
    @Subscribe
    public void onEvent(SvResponseEvent svResponse) {
        Constant.showOutputLog(FRAGMENT_TAG, "got SV response");
        if (svResponse.getResponse() != null) {
            EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", ((new Date()).getTime() - startTime.getTime()), "PASS", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, svResponse.getResponse().toString());
            try {
                // Status 0396 is the only one that keeps polling; 0300 and every other status end
                // the flow in the else branch below. A missing payment transaction or status code
                // throws here and lands in the catch, which shows ERROR_BELBEVEL_003.
                if (svResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0396")) {
                    // Only MODE_APPS, MODE_VPA and MODE_PHONEPE reschedule. A 0396 status in any
                    // other mode, MODE_GPAY included, schedules nothing more.
                    if (selectedMode == MODE_APPS) {
                        // With UPI_INTENT_COUNT_VALUE at 30, answers that arrive while the count
                        // is 1 to 30 each schedule one more poll, so 31 SV calls go out. The 31st
                        // 0396 answer returns RESULT_PENDING.
                        if (omvCallCount <= UPI_INTENT_COUNT_VALUE) {
                            omvCallCount = omvCallCount + 1;
                            // Waits millisInFuture before the next poll; onTick is empty.
                            timer = new CountDownTimer(millisInFuture, countDownInterval) {
                                @Override
                                public void onTick(long leftTimeInMilliseconds) {
                                }

                                @Override
                                public void onFinish() {
                                    makeSVCall();
                                }
                            }.start();
                        } else {
                            // Once the limit is passed, every loader closes and RESULT_PENDING
                            // goes back with an empty intent, leaving the final status to the
                            // caller.
                            hideProgressBar();
                            if (alertDialog.isShowing()) {
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent intent = new Intent();
                            getLifecycleActivity().setResult(PaymentActivity.RESULT_PENDING, intent);
                            getLifecycleActivity().finish();
                        }
                    } else if (selectedMode == MODE_VPA) {
                        // MODE_VPA uses ENTER_VPA_COUNT_VALUE. When that limit is passed it sends
                        // an abort instead of returning pending.
                        if (omvCallCount <= ENTER_VPA_COUNT_VALUE) {
                            omvCallCount = omvCallCount + 1;
                            timer = new CountDownTimer(millisInFuture, countDownInterval) {
                                @Override
                                public void onTick(long leftTimeInMilliseconds) {
                                }

                                @Override
                                public void onFinish() {
                                    makeSVCall();
                                }
                            }.start();
                        } else {
                            hideProgressBar();
                            if (alertDialog.isShowing()) {
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The abort shows the activity loader, and its answer goes to the
                            // SvAbort handlers.
                            makeSVAbortCall();
                        }
                    } else if (selectedMode == MODE_PHONEPE) {
                        // MODE_PHONEPE polls like MODE_APPS, but with PHONEPE_INTENT_COUNT_VALUE
                        // as its limit.
                        if (omvCallCount <= PHONEPE_INTENT_COUNT_VALUE) {
                            omvCallCount = omvCallCount + 1;
                            timer = new CountDownTimer(millisInFuture, countDownInterval) {
                                @Override
                                public void onTick(long leftTimeInMilliseconds) {
                                }

                                @Override
                                public void onFinish() {
                                    makeSVCall();
                                }
                            }.start();
                        } else {
                            hideProgressBar();
                            if (alertDialog.isShowing()) {
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent intent = new Intent();
                            getLifecycleActivity().setResult(PaymentActivity.RESULT_PENDING, intent);
                            getLifecycleActivity().finish();
                        }
                    }
                } else {
                    hideProgressBar();
                    // Status 0300 returns the response as RESULT_OK inside a Checkout. Any other
                    // final status becomes a transactionError with the status code and message.
                    if (svResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode() != null
                            && svResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode().equalsIgnoreCase("0300")) {
                        Intent intent = new Intent();
                        Checkout codeCheckoutData = new Checkout();
                        codeCheckoutData.setMerchantResponsePayload(svResponse.getResponse());
                        intent.putExtra("checkoutData", codeCheckoutData);
                        getLifecycleActivity().setResult(Activity.RESULT_OK, intent);
                        getLifecycleActivity().finish();
                    } else {
                        ((PaymentActivity) getLifecycleActivity()).transactionError(svResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusCode(), svResponse.getResponse().getPaymentMethod().getPaymentTransaction().getStatusMessage());
                    }
                }
            } catch (Exception e) {
                // A missing payment transaction or status code lands here. Only alertDialog is
                // dismissed before the default error dialog is shown.
                if (alertDialog.isShowing()) {
                    try {
                        alertDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null SV response");
        }
    }

    /**
     * An SV transport error closes both loaders and shows ERROR_BELBEVEL_100. No timer is
     * scheduled, so polling ends.
     */
    @Subscribe
    public void onEvent(SvErrorEvent svError) {
        EventLogger.callEventLogging("SV", "svResponse", "UPI:SV", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
        hideProgressBar();
        if (alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", svError.getError().getDesc());
    }

    /**
     * Handles the answer to makeSVAbortCall, whose activity loader is closed first. An empty error
     * code returns the abort response as RESULT_OK; any other code becomes a transactionError.
     */
    @Subscribe
    public void onEvent(SvAbortResponseEvent svAbortResponse) {
        Constant.showOutputLog(TAG, "got SVAbort response");
        ((PaymentActivity) getLifecycleActivity()).hideProgressLoader();
        if (svAbortResponse.getResponse() != null) {
            EventLogger.callEventLogging("SV_ABORT", "svAbortResponse", "UPI:SVAbort", ((new Date()).getTime() - startTime.getTime()), "PASS", checkoutData, FRAGMENT_TAG, "", "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(TAG, svAbortResponse.getResponse().toString());
            try {
                // A response without an error object throws here and is reported as
                // ERROR_BELBEVEL_003.
                if (svAbortResponse.getResponse().getPaymentMethod().getError().getCode().isEmpty()) {
                    Intent intent = new Intent();
                    Checkout codeCheckoutData = new Checkout();
                    codeCheckoutData.setMerchantResponsePayload(svAbortResponse.getResponse());
                    intent.putExtra("checkoutData", codeCheckoutData);
                    // The activity ends with RESULT_OK even for an aborted payment, and the caller
                    // reads the outcome from the payload in the Checkout.
                    getLifecycleActivity().setResult(Activity.RESULT_OK, intent);
                    getLifecycleActivity().finish();
                } else {
                    ((PaymentActivity) getLifecycleActivity()).transactionError(svAbortResponse.getResponse().getPaymentMethod().getError().getCode(), svAbortResponse.getResponse().getPaymentMethod().getError().getDesc());
                }
            } catch (Exception e) {
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("SV", "svAbortResponse", "UPI:SVAbort", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, "", "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(TAG, "Null SVAbort response");
        }
    }

    /**
     * Logs the failure, closes the activity loader and shows ERROR_BELBEVEL_100 with the error
     * description.
     */
    @Subscribe
    public void onEvent(SvAbortErrorEvent svAbortError) {
        EventLogger.callEventLogging("SV_ABORT", "svAbortResponse", "UPI:SVAbort", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, "", "", "", mServiceManager, getLifecycleActivity());
        ((PaymentActivity) getLifecycleActivity()).hideProgressLoader();
        ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_100", svAbortError.getError().getDesc());
    }

    /**
     * On a non-null response, SV polling starts at once, and later polls wait 10 s each. The log
     * label is always "TWU", whatever rememberVault holds.
     */
    @Subscribe
    public void onEvent(TwuSuccessEvent twuSuccess) {
        Constant.showOutputLog(FRAGMENT_TAG, "got SV response");
        if (twuSuccess.getResponse() != null) {
            EventLogger.callEventLogging("TWU", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "PASS", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, twuSuccess.getResponse().toString());
            try {
                // Set before the first call, so each timer scheduled by later 0396 answers waits
                // 10 s.
                millisInFuture = 10000;
                makeSVCall();
            } catch (Exception e) {
                ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
            }
        } else {
            EventLogger.callEventLogging("TWU", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
            Constant.showOutputLog(FRAGMENT_TAG, "Null SV response");
        }
    }

    /**
     * Closes the activity loader and reports the failure code and description through
     * transactionError; the fragment loader is left as it is.
     */
    @Subscribe
    public void onEvent(TwuFailureEvent twuFailure) {
        EventLogger.callEventLogging("TWU", "click", "button:UPISubmit", ((new Date()).getTime() - startTime.getTime()), "FAIL", checkoutData, FRAGMENT_TAG, bankName, "", "", mServiceManager, getLifecycleActivity());
        ((PaymentActivity) getLifecycleActivity()).hideProgressLoader();
        ((PaymentActivity) getLifecycleActivity()).transactionError(twuFailure.getError().getCode(), twuFailure.getError().getDesc());
    }

    /**
     * Routes results by request code: CALL_UPI from the UPI app intent, GOOGLE_PAY_REQUEST_CODE
     * from the Wallet sheet and PHONEPE_DEBIT_REQUEST_CODE from the debit intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALL_UPI) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("In UPIFrag", "Result OK");
                // Only the "Status" extra drives what happens next. A RESULT_OK without extras or
                // without that key does nothing, and the loader stays up.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        UpiIntentResult upiIntentResult = new UpiIntentResult();
                        Set<String> eKeySet = bundle.keySet();
                        if (eKeySet != null && eKeySet.size() > 0) {
                            if (bundle.containsKey("Status")) {
                                String status = bundle.getString("Status");
                                // FAIL or FAILURE, in any case, sends an abort.
                                if (status != null && (status.toUpperCase().equalsIgnoreCase("FAIL") || status.toUpperCase().equalsIgnoreCase("FAILURE"))) {
                                    Log.d("In UPIAct", "Payment failed");
                                    makeSVAbortCall();
                                } else if(status != null && status.toUpperCase().equalsIgnoreCase("SUBMITTED") ){
                                    // SUBMITTED swaps the loader for a cancelable one, so back
                                    // press offers the pending dialog; it acts only when a loader
                                    // was showing.
                                    if (mLoading != null && mLoading.isShowing()) {
                                        hideProgressBar();
                                        showProgressBar(true);
                                    }
                                } else if(status != null && status.toUpperCase().equalsIgnoreCase("PENDING") ){
                                    // Start status polling
                                    millisInFuture = 10000;
                                    makeSVCall();
                                } else {
                                    // Any other status is copied into a local UpiIntentResult
                                    // before polling starts. Prefixing with "" turns a null extra
                                    // value into the text "null".
                                    upiIntentResult.setStatus("" + status);
                                    if (bundle.containsKey("response"))
                                        upiIntentResult.setResponse("" + bundle.getString("response"));
                                    if (bundle.containsKey("txnRef"))
                                        upiIntentResult.setTxnRef("" + bundle.getString("txnRef"));
                                    if (bundle.containsKey("ApprovalRefNo"))
                                        upiIntentResult.setApprovalRefNo("" + bundle.getString("ApprovalRefNo"));
                                    if (bundle.containsKey("txnId"))
                                        upiIntentResult.setTxnId("" + bundle.getString("txnId"));
                                    if (bundle.containsKey("responseCode"))
                                        upiIntentResult.setResponseCode("" + bundle.getString("responseCode"));
                                    if (bundle.containsKey("TrtxnRef"))
                                        upiIntentResult.setTrtxnRef("" + bundle.getString("TrtxnRef"));
                                    // Start status polling
                                    millisInFuture = 10000;
                                    makeSVCall();
                                }
                            }
                        }
                    }
                }
            }else if (resultCode == -4) {
                // This result code is handled like SUBMITTED: the loader is swapped for a
                // cancelable one.
                if (mLoading != null && mLoading.isShowing()) {
                    hideProgressBar();
                    showProgressBar(true);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled UPI app sends an abort.
                makeSVAbortCall();
            }
        } else if (requestCode == GOOGLE_PAY_REQUEST_CODE) {
            // A completed sheet opens a loader and starts polling with 10 s waits; a cancelled one
            // sends an abort. Other result codes are ignored.
            if (resultCode == Activity.RESULT_OK) {
                millisInFuture = 10000;
                showProgressBar(false);
                makeSVCall();
            }else if (resultCode == Activity.RESULT_CANCELED) {
                makeSVAbortCall();
            }
        } else if (requestCode == PHONEPE_DEBIT_REQUEST_CODE) {
            // RESULT_OK, RESULT_CANCELED and 1 all lead to the same server verify, so the result
            // code itself does not decide the outcome; other codes are ignored.
            if (resultCode == Activity.RESULT_OK) {
                callPhonePeVerify();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callPhonePeVerify();
            } else if (resultCode == 1) {
                callPhonePeVerify();
            }
        }
    }

    /**
     * Sends an SV request of transaction type "ABORT". Like makeSVCall it builds a separate
     * Checkout, adds the transaction identifier, and shows the activity loader instead of the
     * fragment loader.
     */
    private void makeSVAbortCall() {

        try {
            if (!NetworkStateReceiver.isOnline(getLifecycleActivity())) {
                EventBus.getDefault().post(new NetworkOfflineEvent(false));
            } else {
                try {
                    if (checkoutData != null) {
                        startTime = new Date();
                        Checkout checkoutDataSave = new Checkout();
                        checkoutDataSave.setMerchantIdentifier(checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier());
                        checkoutDataSave.setTransactionDeviceIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getDeviceIdentifier());
                        checkoutDataSave.setTransactionAmount(checkoutData.getMerchantRequestPayload().getTransaction().getAmount());
                        checkoutDataSave.setTransactionCurrency(checkoutData.getMerchantRequestPayload().getTransaction().getCurrency());
                        checkoutDataSave.setTransactionIdentifier(checkoutData.getMerchantRequestPayload().getTransaction().getIdentifier());
                        checkoutDataSave.setTransactionType("ABORT");
                        // The "TPS" prefix is dropped with substring(3); for example "TPS123" is
                        // sent as "123".
                        if(txnID != null)
                            checkoutDataSave.setTransactionToken(txnID.startsWith("TPS")? txnID.substring(3) : txnID);
                        checkoutDataSave.setTransactionDateTime(checkoutData.getMerchantRequestPayload().getTransaction().getDateTime());
                        checkoutDataSave.setTransactionRequestType("SV");
                        checkoutDataSave.setConsumerIdentifier(checkoutData.getMerchantRequestPayload().getConsumer().getIdentifier());
                        request_payload = checkoutDataSave.getMerchantRequestPayload();
                        ((PaymentActivity) getLifecycleActivity()).showProgressLoader();
                        mServiceManager.callSVAbortRequest(request_payload, getLifecycleActivity());
                    }
                } catch (Exception e) {
                    ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
                }
            }
        } catch (Exception e) {
            ((PaymentActivity) getLifecycleActivity()).showAlertDialog(PaymentActivity.RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    /**
     * The pay button acts only after a handler tile has been tapped; while selected_app_pos is -1
     * a tap does nothing. The apps and VPA buttons only switch grids and selectedMode.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == getResources().getIdentifier("belbevel_upi_pay_btn", "id", getLifecycleActivity().getPackageName())) {
            data = new FragmentPaymentData();
            dataPasser.cardDataFromFragment(data);
            // Configurations are read only when a handler is selected, and stay null otherwise.
            UpiConfiguration[] upiConfigurations = selected_app_pos > -1 ? mUpiHandlers.get(selected_app_pos).getConfigurations() : null;
            if (selected_app_pos > -1) {
                // With a fixed PSP, the VPA is the typed local part plus the shown suffix; for
                // example "abc" and "@x" give "abc@x".
                if(txtPSP.getVisibility() == View.VISIBLE){
                   if(edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()){
                       Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                   }else {
                       String enteredVAP = edtVPA.getText().toString().trim()+txtPSP.getText().toString().trim();
                       if (Validation.isValidVPA(enteredVAP)) {
                           checkoutData.setConsumerVPA(enteredVAP);
                           checkIfValidVPA(enteredVAP);
                       } else {
                           Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                       }
                   }
                }else if(llPSP.getVisibility() == View.GONE && upiConfigurations != null && upiConfigurations.length > 0){
                    // A handler with configurations and the PSP row hidden pays in MODE_GPAY with
                    // no VPA.
                    selectedMode = MODE_GPAY;
                    callUPICreateTxn(selected_bank_code);
                }else if (txtPSP.getVisibility() == View.GONE && spnPSP.getVisibility() == View.VISIBLE) {
                    // With the spinner shown, position 0 holds "Select Bank", so a position above
                    // 0 is required.
                    if(edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()){
                        Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                    } else if (spnPSP.getSelectedItemPosition() > 0) {
                        String enteredVAP = edtVPA.getText().toString().trim() + spnPSP.getSelectedItem().toString().trim();
                        if (Validation.isValidVPA(enteredVAP)) {
                            checkoutData.setConsumerVPA(enteredVAP);
                            checkIfValidVPA(enteredVAP);
                        } else {
                            Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getLifecycleActivity(), "Kindly select bank to proceed.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Otherwise the field must hold the full VPA, which is checked with
                    // Validation.isValidVPA as typed.
                    if(edtVPA.getText().toString() == null || edtVPA.getText().toString().trim().isEmpty()){
                        Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                    }else {
                        String enteredVAP = edtVPA.getText().toString().trim();
                        if (Validation.isValidVPA(enteredVAP)) {
                            checkoutData.setConsumerVPA(enteredVAP);
                            checkIfValidVPA(enteredVAP);
                        } else {
                            Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        else if (view.getId() == getResources().getIdentifier("belbevel_btn_apps", "id", getLifecycleActivity().getPackageName())) {
            // Shows the installed-apps grid. Nothing is sent until an app in it is tapped.
            rv_upi.setVisibility(View.GONE);
            lytNote.setVisibility(View.GONE);
            selectedMode = MODE_APPS;
            rv_intent_apps.setVisibility(View.VISIBLE);
        } else if (view.getId() == getResources().getIdentifier("belbevel_btn_VPA", "id", getLifecycleActivity().getPackageName())) {
            // Shows the handler grid for collect payments; the pay button then starts the payment.
            rv_upi.setVisibility(View.VISIBLE);
            rv_intent_apps.setVisibility(View.GONE);
            selectedMode = MODE_VPA;
        }
    }
    /**
     * Asks whether to leave while a payment is in progress. OK returns RESULT_PENDING and finishes
     * the activity; Cancel reopens a cancelable loader, and a touch outside does not close the
     * dialog.
     */
    private void showBackPressedDialog() {
        final Dialog dialog = new Dialog(getLifecycleActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(getResources().getIdentifier("belbevel_dialog_two_button", "layout", getLifecycleActivity().getPackageName()));
        dialog.setCanceledOnTouchOutside(false);

        TextView txtDialogMsg = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_text", "id", getLifecycleActivity().getPackageName()));
        txtDialogMsg.setText(getResources().getString(getResources().getIdentifier("belbevel_upi_back_press_dialog_message", "string", getLifecycleActivity().getPackageName())));

        Button buttonOkay = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_ButtonOK", "id", getLifecycleActivity().getPackageName()));
        buttonOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                getLifecycleActivity().setResult(PaymentActivity.RESULT_PENDING, intent);
                getLifecycleActivity().finish();
            }
        });

        Button buttonCancel = dialog.findViewById(getResources().getIdentifier("belbevel_custom_dialog_ButtonCancel", "id", getLifecycleActivity().getPackageName()));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showProgressBar(true);
            }
        });
        dialog.show();
    }
    /**
     * Builds and shows a new loader and stores it in mLoading. Callers close the previous one
     * first with hideProgressBar, because mLoading keeps only the newest dialog.
     */
    private void showProgressBar(boolean retry) {
        SpotsDialog.Builder builder;
        // retry true makes the loader cancelable, and cancelling it opens showBackPressedDialog;
        // false gives a loader that cannot be cancelled.
        if(retry){
            builder = new SpotsDialog.Builder();
            builder.setContext(getLifecycleActivity());
            builder.setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getLifecycleActivity().getPackageName())));
            builder.setCancelable(retry);
            builder.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showBackPressedDialog();
                }
            });
            mLoading = builder.build();
        }else {
            builder = new SpotsDialog.Builder();
            builder.setContext(getLifecycleActivity());
            builder.setMessage(getResources().getString(getResources().getIdentifier("belbevel_loader_label", "string", getLifecycleActivity().getPackageName())));
            builder.setCancelable(retry);
            mLoading = builder.build();
        }
        mLoading.show();
    }

    /**
     * Safe to call with no loader up; nulling mLoading keeps the "mLoading == null" checks meaning
     * "no loader".
     */
    private void hideProgressBar() {
        if (mLoading == null) {
            return;
        }
        mLoading.dismiss();
        mLoading = null;
    }

    /**
     * Starts VPA validation in the background and returns false in every case. The real outcome
     * arrives in GetJsonTask.onPostExecute, which either sends the collect request or reports the
     * error.
     */
    private boolean checkIfValidVPA(String vpaId) {
        String merchantCode = checkoutData.getMerchantRequestPayload().getMerchant().getIdentifier();
        String merchantTranId = checkoutData.getMerchantRequestPayload().getTransaction().getIdentifier();
        // Sends the merchant identifier, the merchant transaction identifier and the VPA to check.
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("merchantCode", merchantCode);
            jsonObjSend.put("merchantTranId", merchantTranId);
            jsonObjSend.put("vpa_id", vpaId);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        GetJsonTask vpaValidationTask = new GetJsonTask(Constant.getGatewayUrl() + "/api/CommonAPI/VPAValidation", jsonObjSend);

        vpaValidationTask.execute();
        return false;
    }

    /**
     * Posts a JSON object to a URL off the main thread and hands the parsed JSON answer to
     * onPostExecute, or null on any failure.
     */
    public class GetJsonTask extends AsyncTask<Void, Void, JSONObject> {

        private String urlString;
        private JSONObject jsonObjSend;

        public GetJsonTask(String url, JSONObject jsonObjSend) {
            this.urlString = url;
            this.jsonObjSend = jsonObjSend;
        }
        /**
         * Writes the body as UTF-8 and reads the answer line by line. A malformed URL, any
         * IOException, including the one getInputStream throws for an HTTP error status, or
         * unparsable JSON returns null.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);

                String jsonInputString = jsonObjSend.toString();

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonInputString.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Each line is trimmed and joined with no separator before parsing.
                        response.append(responseLine.trim());
                    }
                } finally {
                    conn.disconnect();
                }
                System.out.println(response.toString());
                return new JSONObject(response.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * On a true status, the VPA is recorded, the keyboard is hidden and the collect request
         * goes out with selected_bank_code.
         */
        @Override
        protected void onPostExecute(JSONObject response) {
            try {
                // Success is a "status" of "true" in any case; a JSON boolean true also reads as
                // "true" through getString.
                // No answer (null) is handled as an invalid VPA with no message.
                if (response != null && response.has("status") && response.getString("status") != null && response.getString("status").equalsIgnoreCase("true")) {
                    // For user-driven checkouts, the VPA is rebuilt from the same fields the pay
                    // button used and stored on checkoutData. Merchant-initiated checkouts keep
                    // the request VPA.
                    if(!checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(edtVPA.getText().toString().trim());
                        // The suffix is added only while the PSP row is visible, from the fixed
                        // text when shown or else the spinner's selected item.
                        if (llPSP.getVisibility() == View.VISIBLE) {
                            if (txtPSP.getVisibility() == View.VISIBLE) {
                                stringBuffer.append(txtPSP.getText().toString().trim());
                            } else if (spnPSP.getVisibility() == View.VISIBLE) {
                                stringBuffer.append(spnPSP.getSelectedItem().toString().trim());
                            }
                        }
                        String enteredVAP = stringBuffer.toString();
                        checkoutData.setConsumerVPA(enteredVAP);
                    }
                    InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtVPA.getWindowToken(),0);
                    callVPAFromUser(selected_bank_code);
                }else {
                    // Merchant-initiated checkouts fail the transaction with ERROR_BELBEVEL_011.
                    // Others stay on screen with a toast so the VPA can be corrected.
                    if(checkoutData.getMerchantRequestPayload().getTransaction().getMerchantInitiated().equalsIgnoreCase("Y")){
                        if(response != null && response.has("message") && response.getString("message") != null && !response.getString("message").isEmpty())
                            ((PaymentActivity) getLifecycleActivity()).transactionError("ERROR_BELBEVEL_011", response.getString("message"));
                        else
                            ((PaymentActivity) getLifecycleActivity()).transactionError("ERROR_BELBEVEL_011", "CHECKOUT OBJECT VALIDATION FAILED");
                    }else {
                        if (response != null && response.has("message") && response.getString("message") != null && !response.getString("message").isEmpty())
                            Toast.makeText(getLifecycleActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getLifecycleActivity(), "Kindly enter your registered VPA to proceed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Records the tapped handler's position, bank code and name, then arranges the PSP views that
     * decide which pay-button path runs. Nothing is sent from here.
     */
    private void handleUPIHandlerClick(int position) {
        selected_app_pos = position;
        lytNote.setVisibility(View.VISIBLE);
        final UpiHandler handler = mUpiHandlers.get(selected_app_pos);
        String[] psp = handler.getPsp();
        selected_bank_code = mUpiHandlers.get(selected_app_pos).getBankCode();
        bankName = mUpiHandlers.get(selected_app_pos).getText();
        UpiConfiguration[] configurations = handler.getConfigurations();
        previousSelectedPosition = position;
        // The handler id "others" shows the PSP row with the fixed text hidden, so the user types
        // a full VPA. The spinner keeps whatever visibility an earlier tap gave it.
        if ((mUpiHandlers.get(selected_app_pos).getId()).equalsIgnoreCase("others")) {
            llPSP.setVisibility(View.VISIBLE);
            lytConfigs.setVisibility(View.GONE);
            lytNote.setVisibility(View.VISIBLE);
            txtPSP.setVisibility(View.GONE);
        }else if(psp != null && psp.length > 0 && configurations!= null && configurations.length == 0) { // For PSP handling with no configuration
            lytConfigs.setVisibility(View.GONE);
            lytNote.setVisibility(View.VISIBLE);
            llPSP.setVisibility(View.VISIBLE);
            // A single PSP is shown as fixed text; for example PSP "x" appears as "@x".
            if(psp.length == 1) {
                txtPSP.setText("@" + mUpiHandlers.get(selected_app_pos).getPsp()[0]);
                txtPSP.setVisibility(View.VISIBLE);
                spnPSP.setVisibility(View.GONE);
            }else {
                // Several PSPs fill the spinner behind a "Select Bank" entry; for example
                // {"x","y"} gives ["Select Bank", "@x", "@y"], so spinner position = PSP index +
                // 1.
                List<String> bankList = new ArrayList<String>();
                bankList.add("Select Bank");
                for (int index = 0 ; index< psp.length ;index++) {
                    String bank = "@" + psp[index];
                    bankList.add(bank);
                }
                txtPSP.setVisibility(View.GONE);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getLifecycleActivity(), android.R.layout.simple_list_item_1, bankList);
                spnPSP.setAdapter(dataAdapter);
                spnPSP.setVisibility(View.VISIBLE);
           }
        } else if(configurations!= null && configurations.length > 0){ // For handling configurations with or without PSP
            // A handler with configurations hides the PSP row, which sends the pay button down the
            // MODE_GPAY path. A handler with a PSP list but null configurations matches no branch
            // and leaves the PSP views as they were.
            llPSP.setVisibility(View.GONE);
            txtPSP.setVisibility(View.GONE);
        }
    }

    /**
     * Returns getActivity, which is null while the fragment is not attached. Most methods here use
     * the result without a check, so they must run while the fragment is attached.
     */
    private Activity getLifecycleActivity() {
        return getActivity();
    }
}
