/*
 * Maps each checkout request to a gateway path and an answer class, sends it through
 * PaymentService, and turns the callback into EventBus events. Screens therefore subscribe to
 * event classes instead of holding callbacks. The four transaction-like calls share one path and
 * differ only in the events they post. PhonePe verify and PMI also sort a 2xx answer into success
 * or error by its content. getPMI is the blocking twin of callPMIRequest, and callEventLogRequest
 * ignores the outcome.
 */
package com.belbevel.android.payment.service;

import android.content.Context;

import com.belbevel.android.payment.event.PmiErrorEvent;
import com.belbevel.android.payment.event.PmiResponseEvent;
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
import com.belbevel.android.payment.model.request.PhonePeVerifyRequest;
import com.belbevel.android.payment.model.request.RequestPayload;
import com.belbevel.android.payment.model.response.ErrorObject;
import com.belbevel.android.payment.model.response.PhonePeVerifyResponse;
import com.belbevel.android.payment.model.response.ResponsePayload;
import com.belbevel.android.payment.model.response.pmi.PmiResponse;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * The checkout's gateway calls. Each posts, on the main thread, the event of its answer or of its
 * error on the default EventBus.
 */
public class PaymentServiceManager {

    /**
     * These paths are appended to Constant.getGatewayUrl(), so each must start with a slash.
     */
    public static final String PATH_TRANSACTION = "/PaymentGateway/transaction";
    public static final String PATH_PMI = "/PaymentGateway/pmi";
    public static final String PATH_PHONEPE_VERIFY = "/PaymentGateway/phonepe/verify";
    public static final String PATH_EVENT_LOG = "/PaymentGateway/eventlog";

    private final PaymentService service;

    public PaymentServiceManager(PaymentService service) {
        this.service = service;
    }

    /**
     * Called from the callbacks, which run on the main thread, so subscribers in EventBus's
     * default POSTING mode run there as well.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * The Context argument is not used here or in the other calls; the answer arrives as
     * TransactionResponseEvent or TransactionErrorEvent.
     */
    public void callTRequest(RequestPayload request, Context context) {
        service.post(PATH_TRANSACTION, request, ResponsePayload.class, new PaymentService.Callback<ResponsePayload>() {
            public void onResponse(ResponsePayload response) { post(new TransactionResponseEvent(response)); }

            public void onError(ErrorObject error) { post(new TransactionErrorEvent(error)); }
        });
    }

    /** TUI, TWU and TWUR: the request type set on the payload tells them apart. */
    public void callTUIRequest(RequestPayload request, Context context) {
        service.post(PATH_TRANSACTION, request, ResponsePayload.class, new PaymentService.Callback<ResponsePayload>() {
            public void onResponse(ResponsePayload response) { post(new TwuResponseEvent(response)); }

            public void onError(ErrorObject error) { post(new TwuErrorEvent(error)); }
        });
    }

    /**
     * Uses the same path and answer class as callTRequest; only the SV event pair differs, so
     * subscribers tell the replies apart by event type.
     */
    public void callSVRequest(RequestPayload request, Context context) {
        service.post(PATH_TRANSACTION, request, ResponsePayload.class, new PaymentService.Callback<ResponsePayload>() {
            public void onResponse(ResponsePayload response) { post(new SvResponseEvent(response)); }

            public void onError(ErrorObject error) { post(new SvErrorEvent(error)); }
        });
    }

    /**
     * Posts its own event pair, so an abort answer never reaches SvResponseEvent subscribers.
     */
    public void callSVAbortRequest(RequestPayload request, Context context) {
        service.post(PATH_TRANSACTION, request, ResponsePayload.class, new PaymentService.Callback<ResponsePayload>() {
            public void onResponse(ResponsePayload response) { post(new SvAbortResponseEvent(response)); }

            public void onError(ErrorObject error) { post(new SvAbortErrorEvent(error)); }
        });
    }

    /** A refused debit comes back as TwuFailureEvent with the gateway's code and message. */
    public void callPhonePeVerifyRequest(PhonePeVerifyRequest request, Context context) {
        // A transport error and a refused debit both end as TwuFailureEvent, so they cannot be
        // told apart by event type; a transport error carries ERROR_BELBEVEL_100 as its code.
        service.post(PATH_PHONEPE_VERIFY, request, PhonePeVerifyResponse.class, new PaymentService.Callback<PhonePeVerifyResponse>() {
            public void onResponse(PhonePeVerifyResponse response) {
                if (response.isSuccess()) {
                    post(new TwuSuccessEvent(response));
                } else {
                    post(new TwuFailureEvent(new ErrorObject(response.getCode(), response.getMessage())));
                }
            }

            public void onError(ErrorObject error) { post(new TwuFailureEvent(error)); }
        });
    }

    /** A PMI carrying an error code is reported as PmiErrorEvent. */
    public void callPMIRequest(String merchantIdentifier, Context context) {
        // The request body is a single JSON field, for example {"merchantCode":"M1"}.
        Map<String, String> body = new HashMap<>();
        body.put("merchantCode", merchantIdentifier);
        service.post(PATH_PMI, body, PmiResponse.class, new PaymentService.Callback<PmiResponse>() {
            public void onResponse(PmiResponse response) {
                // A null or empty error code both count as success; any other value, even
                // whitespace, sends PmiErrorEvent.
                if (response.getErrorCode() == null || response.getErrorCode().isEmpty()) {
                    post(new PmiResponseEvent(response));
                } else {
                    post(new PmiErrorEvent(new ErrorObject(response.getErrorCode(), response.getErrorDesc())));
                }
            }

            public void onError(ErrorObject error) { post(new PmiErrorEvent(error)); }
        });
    }

    /** Blocking PMI fetch; null when there is none. Never call it on the main thread. */
    public PmiResponse getPMI(String merchantIdentifier) {
        Map<String, String> body = new HashMap<>();
        body.put("merchantCode", merchantIdentifier);
        try {
            PmiResponse response = service.postNow(PATH_PMI, body, PmiResponse.class);
            // Uses the same success rule as callPMIRequest; an error code, HTTP failure, timeout
            // or parse failure all give null, so callers cannot tell why.
            return response.getErrorCode() == null || response.getErrorCode().isEmpty() ? response : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Fire and forget: a lost log entry changes nothing. */
    public void callEventLogRequest(Map<String, Object> entry) {
        // Parsing into Map accepts any JSON object as the answer; both outcomes are ignored.
        service.post(PATH_EVENT_LOG, entry, Map.class, new PaymentService.Callback<Map>() {
            public void onResponse(Map response) { }

            public void onError(ErrorObject error) { }
        });
    }
}
