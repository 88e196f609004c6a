package com.belbevel.android.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belbevel.android.payment.event.NetworkOfflineEvent;
import com.belbevel.android.payment.event.PmiErrorEvent;
import com.belbevel.android.payment.event.PmiResponseEvent;
import com.belbevel.android.payment.event.TransactionErrorEvent;
import com.belbevel.android.payment.event.TransactionResponseEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.PaymentMethodResponse;
import com.belbevel.android.payment.model.response.UPIIntentResponse;
import com.belbevel.android.payment.model.response.pmi.Bank;
import com.belbevel.android.payment.model.response.pmi.BankList;
import com.belbevel.android.payment.model.response.pmi.Banks;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;
import com.belbevel.android.payment.network.NetworkStateReceiver;
import com.belbevel.android.payment.service.PaymentService;
import com.belbevel.android.payment.service.PaymentServiceManager;
import com.belbevel.android.payment.util.Constant;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The checkout: loads the merchant's payment-method info (PMI) from the gateway, then shows the
 * requested mode: UPIIntent and UPICollect the UPI screen; Netbanking and Wallet that kind's banks
 * (the NEFT/RTGS entry opens the NEFT screen); Cards sends the card the merchant gave; All lists
 * the modes the PMI offers.
 */
public class PaymentModesActivity extends PaymentActivity {

    public static final String EXTRA_MODE = "belbevel.payment.requestedPaymentMode";
    public static final String EXTRA_SHOW_LOGS = "belbevel.payment.showLogs";
    public static final String PHONEPE_PACKAGE = "com.phonepe.app";
    public static final String ERROR_INVALID_CARD = "ERROR_BELBEVEL_023";

    public static final String MODE_ALL = "All";
    public static final String MODE_NETBANKING = "Netbanking";
    public static final String MODE_WALLET = "Wallet";
    public static final String MODE_CARDS = "Cards";
    public static final String MODE_UPI = "UPI";
    public static final String MODE_UPI_INTENT = "UPIIntent";
    public static final String MODE_UPI_COLLECT = "UPICollect";
    private static final String ROW_NEFT = "NEFT";

    /** Whether PhonePe may be offered: its app is installed on this device. */
    public static boolean canShowPhonePe = false;

    private Checkout checkout;
    private PmiResponse pmi;
    private String requestedMode;
    private PaymentServiceManager serviceManager;
    private boolean awaitingTResponse;
    private ListView list;
    private TextView title;
    /** Bank codes (or mode names) of the rows on show. */
    private final List<String> rowKeys = new ArrayList<>();

    /** Web service settings of the checkout (sent as the "settingData" extra). */
    public static class Settings implements Serializable {
    }

    public static class Factory {

        public static Intent getAuthorizationIntent(Context context, boolean showLogs) {
            Intent intent = new Intent(context, PaymentModesActivity.class);
            intent.putExtra(EXTRA_SHOW_LOGS, showLogs);
            return intent;
        }

        /**
         * The installed UPI apps the merchant can be paid through, each with the merchant's UPI
         * intent bank code and its icon as base64 PNG. Status "0" when the merchant's PMI could
         * be had, "1" otherwise. Blocks while the PMI is fetched.
         */
        public static UPIIntentResponse getUPIResponse(Context context, final String merchantIdentifier, Settings settings) {
            final PaymentServiceManager manager = new PaymentServiceManager(new PaymentService());
            FutureTask<PmiResponse> task = new FutureTask<>(() -> manager.getPMI(merchantIdentifier));
            PaymentService.runInBackground(task);
            PmiResponse pmi;
            try {
                pmi = task.get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                pmi = null;
            }
            if (pmi == null) {
                return new UPIIntentResponse("1", "Failed to get payment details");
            }
            String bankCode = null;
            if (pmi.getBanks() != null && pmi.getBanks().getUPIIntent() != null && !pmi.getBanks().getUPIIntent().getAllBanks().isEmpty()) {
                bankCode = pmi.getBanks().getUPIIntent().getAllBanks().get(0).getBankCode();
            }
            UPIIntentResponse response = new UPIIntentResponse("0", "");
            PackageManager manager2 = context.getPackageManager();
            List<ResolveInfo> apps = manager2.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pn=")), PackageManager.GET_META_DATA);
            for (ResolveInfo info : apps) {
                UPIDTO dto = new UPIDTO();
                dto.setName(info.loadLabel(manager2).toString());
                dto.setPackageName(info.activityInfo.packageName);
                dto.setBankCode(bankCode);
                dto.setBase64(toBase64(info.loadIcon(manager2)));
                response.getAppsList().add(dto);
            }
            return response;
        }

        private static String toBase64(Drawable drawable) {
            if (drawable == null) {
                return null;
            }
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                int w = Math.max(1, drawable.getIntrinsicWidth());
                int h = Math.max(1, drawable.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id("belbevel_activity_payment_modes", "layout"));
        list = findViewById(id("belbevel_list_modes", "id"));
        title = findViewById(id("belbevel_txt_title", "id"));
        canShowPhonePe = isInstalled(PHONEPE_PACKAGE);
        Constant.showLogs = getIntent().getBooleanExtra(EXTRA_SHOW_LOGS, true);
        checkout = (Checkout) getIntent().getSerializableExtra("checkoutData");
        requestedMode = getIntent().getStringExtra(EXTRA_MODE);
        serviceManager = new PaymentServiceManager(new PaymentService());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowTapped(rowKeys.get(position));
            }
        });
        String merchant = checkout == null ? null : checkout.getMerchantRequestPayload().getMerchant().getIdentifier();
        if (merchant == null || merchant.isEmpty()) {
            transactionError("ERROR_BELBEVEL_001", "CHECKOUT OBJECT VALIDATION FAILED");
            return;
        }
        if (!NetworkStateReceiver.isOnline(this)) {
            EventBus.getDefault().post(new NetworkOfflineEvent(false));
            return;
        }
        showProgressLoader();
        serviceManager.callPMIRequest(merchant, this);
    }

    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Subscribe
    public void onEvent(PmiResponseEvent event) {
        if (pmi != null) {
            return;
        }
        hideProgressLoader();
        pmi = event.getResponse();
        showMode(requestedMode == null ? MODE_ALL : requestedMode);
    }

    @Subscribe
    public void onEvent(PmiErrorEvent event) {
        showAlertDialog(RESULT_ERROR, event.getError().getCode(), event.getError().getDesc());
    }

    private void showMode(String mode) {
        Banks banks = pmi.getBanks() == null ? new Banks() : pmi.getBanks();
        if (MODE_UPI_INTENT.equals(mode) || MODE_UPI_COLLECT.equals(mode)) {
            showFragment(UPIFragmentTest.instance(checkout, pmi, mode), UPIFragmentTest.FRAGMENT_TAG);
        } else if (MODE_UPI.equals(mode)) {
            showFragment(UPIFragmentTest.instance(checkout, pmi), UPIFragmentTest.FRAGMENT_TAG);
        } else if (MODE_NETBANKING.equals(mode)) {
            showBanks(string("belbevel_netbanking_label"), banks.getNetBanking(), hasBanks(banks.getNEFTRTGS()));
        } else if (MODE_WALLET.equals(mode)) {
            showBanks(string("belbevel_wallet_label"), banks.getWallet(), false);
        } else if (MODE_CARDS.equals(mode)) {
            payByCard();
        } else {
            showModes(banks);
        }
    }

    private static boolean hasBanks(BankList list) {
        return list != null && (list.getTopBanksCount() > 0 || list.getOtherBanksCount() > 0);
    }

    private void showModes(Banks banks) {
        Map<String, String> rows = new LinkedHashMap<>();
        if (hasBanks(banks.getNetBanking()) || hasBanks(banks.getNEFTRTGS())) {
            rows.put(MODE_NETBANKING, string("belbevel_netbanking_label"));
        }
        if (hasBanks(banks.getCards())) {
            rows.put(MODE_CARDS, string("belbevel_cards_label"));
        }
        if (hasBanks(banks.getUpi()) || hasBanks(banks.getUPIIntent()) || hasBanks(banks.getUPIIntentSDK())
                || (pmi.getUpiHandlers() != null && !pmi.getUpiHandlers().isEmpty())) {
            rows.put(MODE_UPI, string("belbevel_upi_label"));
        }
        if (hasBanks(banks.getWallet())) {
            rows.put(MODE_WALLET, string("belbevel_wallet_label"));
        }
        showRows(string("belbevel_modes_title"), rows);
    }

    private void showBanks(String heading, BankList bankList, boolean withNeft) {
        Map<String, String> rows = new LinkedHashMap<>();
        if (bankList != null) {
            for (Bank bank : bankList.getAllBanks()) {
                rows.put(bank.getBankCode(), bank.getBankName());
            }
        }
        if (withNeft) {
            rows.put(ROW_NEFT, string("belbevel_neft_label"));
        }
        if (rows.isEmpty()) {
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_005", string("belbevel_mode_unavailable"));
            return;
        }
        showRows(heading, rows);
    }

    private void showRows(String heading, Map<String, String> rows) {
        rowKeys.clear();
        rowKeys.addAll(rows.keySet());
        title.setText(heading);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(rows.values())));
        list.setVisibility(View.VISIBLE);
    }

    private void onRowTapped(String key) {
        if (ROW_NEFT.equals(key)) {
            showFragment(NEFTFragment.instance(checkout, pmi), NEFTFragment.FRAGMENT_TAG);
        } else if (MODE_NETBANKING.equals(key) || MODE_WALLET.equals(key) || MODE_CARDS.equals(key) || MODE_UPI.equals(key)) {
            showMode(key);
        } else {
            sendTRequest(key, "N");
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        list.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(id("belbevel_fragment_container", "id"), fragment, tag)
                .commitNow();
    }

    /** The card the merchant put into the checkout: sent when valid, else ERROR_BELBEVEL_023. */
    private void payByCard() {
        RequestPayload.Instrument card = checkout.getMerchantRequestPayload().getPayment().getInstrument();
        if (!isValidCard(card)) {
            transactionError(ERROR_INVALID_CARD, "Invalid card details");
            return;
        }
        sendTRequest(checkout.getMerchantRequestPayload().getPayment().getMethod().getToken(), "C");
    }

    static boolean isValidCard(RequestPayload.Instrument card) {
        String number = card.getIdentifier() == null ? "" : card.getIdentifier().replace(" ", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            return false;
        }
        if (card.getVerificationCode() == null || !card.getVerificationCode().matches("\\d{3,4}")) {
            return false;
        }
        if (card.getHolderName() == null || card.getHolderName().trim().isEmpty()) {
            return false;
        }
        if (card.getExpiryMonth() == null || !card.getExpiryMonth().matches("\\d{1,2}")
                || card.getExpiryYear() == null || !card.getExpiryYear().matches("\\d{2}|\\d{4}")) {
            return false;
        }
        int month = Integer.parseInt(card.getExpiryMonth());
        int year = Integer.parseInt(card.getExpiryYear());
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (twice) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /** A T request with the bank code as token; the answer is followed in onEvent below. */
    private void sendTRequest(String token, String methodType) {
        if (!NetworkStateReceiver.isOnline(this)) {
            EventBus.getDefault().post(new NetworkOfflineEvent(false));
            return;
        }
        checkout.setTransactionRequestType("T");
        checkout.setPaymentMethodType(methodType);
        checkout.setPaymentMethodToken(token);
        awaitingTResponse = true;
        showProgressLoader();
        serviceManager.callTRequest(checkout.getMerchantRequestPayload(), this);
    }

    @Subscribe
    public void onEvent(TransactionResponseEvent event) {
        if (!awaitingTResponse) {
            return;
        }
        awaitingTResponse = false;
        hideProgressLoader();
        try {
            PaymentMethodResponse method = event.getResponse().getPaymentMethod();
            if (method.getError() != null && !method.getError().getCode().isEmpty()) {
                transactionError(method.getError().getCode(), method.getError().getDesc());
                return;
            }
            String url = method.getACS() == null ? null : method.getACS().getBankAcsUrl();
            if (method.getAuthentication() == null || !"NET".equalsIgnoreCase(method.getAuthentication().getSubType())
                    || url == null || url.isEmpty()) {
                showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_004", "INVALID URL");
                return;
            }
            StringBuilder params = new StringBuilder();
            List<?> acsParams = method.getACS().getBankAcsParams();
            if (acsParams != null) {
                for (Object item : acsParams) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
                        if (params.length() > 0) params.append('&');
                        params.append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                }
            }
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_url", url);
            intent.putExtra("req_load_type", "posturl");
            intent.putExtra("req_load_type_param", params.toString());
            intent.putExtra("checkoutData", checkout);
            startActivityForResult(intent, REQUEST_WEB_VIEW);
        } catch (Exception e) {
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_003", "DEFAULT ERROR");
        }
    }

    @Subscribe
    public void onEvent(TransactionErrorEvent event) {
        if (awaitingTResponse) {
            awaitingTResponse = false;
            showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_100", event.getError().getDesc());
        }
    }
}
