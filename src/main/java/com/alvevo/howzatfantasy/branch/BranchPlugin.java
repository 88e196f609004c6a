/*
 * Bridges the Branch deep-linking SDK to Flutter, using a method channel for one-off queries and
 * an event channel for session results. attach must run first: it stores the context and activity
 * and registers both channels. After that, startSession begins a Branch session and handleIntent
 * re-initialises one for a new intent, and both report through sessionCallback. That callback
 * caches the link data or the error in fields and sends it at once if a listener exists; otherwise
 * onListen delivers the cached value when Dart subscribes. Every method-call reply goes through
 * MainThreadResult.
 */
package com.alvevo.howzatfantasy.branch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obledex.pods.support.JsonCipher;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.validators.IntegrationValidator;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BranchPlugin
 */
public class BranchPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private Context context;

    MethodChannel methodChannel;

    EventChannel eventChannel;

    private EventChannel.EventSink eventSink = null;

    private Activity activity;

    /**
     * Holds a session error until sendError delivers it and clears it; a later successful session
     * does not reset it.
     */
    private BranchError branchError = null;

    /**
     * Pending session params for the event stream, where null means nothing to send.
     * getInstallLink and getInstallLinkV2 also overwrite it, so a later onListen may deliver the
     * params they read.
     */
    private Map<String, Object> linkData = null;

    /**
     * Last "~referring_link" seen in a successful session callback, used by getInstallLinkV2 as a
     * fallback; it starts empty.
     */
    private String referringLink = "";

    /// Gets the deep link data on each session
	public Branch.BranchReferralInitListener sessionCallback = new Branch.BranchReferralInitListener() {
		@Override
		public void onInitFinished(JSONObject referringParams, BranchError error) {
			if (error == null) {
                // If the params cannot be converted, the callback returns without emitting
                // anything to the event stream.
                try {
                    final JsonCipher jsonMapper = new JsonCipher();
                    if (referringParams != null) {
                        linkData = jsonMapper.toMapOrEmpty(referringParams);
                        // The key is checked before the cast, so referringLink keeps its earlier
                        // value when this session carries no link.
                        if (linkData.containsKey("~referring_link")) {
                            referringLink = (String) linkData.get("~referring_link");
                        }
                    }
                } catch (JSONException e) {
                    // ignored
                    return;
				}

				// With no listener yet, the data stays in linkData until onListen sends it.
				if (eventSink != null) {
					sendSuccess();
				}
			} else {
                branchError = error;
				if (eventSink != null) {
					sendError();
				}
			}
		}
	};
    

    /**
     * Converts the latest session params and returns their "~referring_link" value. It returns
     * null if the key is absent or conversion fails, and onMethodCall turns that null into
     * BRANCH_0001.
     */
    private String getInstallLink() {
        JSONObject prop = Branch.getInstance().getLatestReferringParams();

        try {
            JsonCipher jsonMapper = new JsonCipher();
            linkData = jsonMapper.toMapOrEmpty(prop);
            return (String) linkData.get("~referring_link");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike getInstallLink it never yields null from a conversion failure. A missing key falls
     * back to referringLink, and a JSONException gives "".
     */
    private String getInstallLinkV2() {
        JSONObject prop = Branch.getInstance().getLatestReferringParams();

        try {
            JsonCipher jsonMapper = new JsonCipher();
            linkData = jsonMapper.toMapOrEmpty(prop);
            if (linkData.containsKey("~referring_link")) {
                return (String) linkData.get("~referring_link");
            }
            return referringLink;
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Uses the first referring params rather than the latest. A conversion failure returns null,
     * which onMethodCall reports as BRANCH_0002.
     */
    private Map<String, Object> getInstallationData(){
        JSONObject obj = Branch.getInstance().getFirstReferringParams();
        JsonCipher jsonMapper = new JsonCipher();
        try  {
            return jsonMapper.toMapOrEmpty(obj);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Latest session params as a map; null on conversion failure, reported as BRANCH_0003.
     */
    private Map<String, Object> getSessionData(){
        JSONObject obj = Branch.getInstance().getLatestReferringParams();
        JsonCipher jsonMapper = new JsonCipher();
        try  {
            return jsonMapper.toMapOrEmpty(obj);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    private void sendError() {
        // The sink is called from a task posted to the main looper, so the callback may run on any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (branchError != null) {
                        eventSink.error(String.valueOf(branchError.getErrorCode()), branchError.getMessage(), null);
                        // Clearing both fields means each error is delivered once and is not
                        // replayed by a later onListen.
                        linkData = null;
                        branchError = null;
                    }
                }catch(Exception ex){

                }
            }
        });
    }

    private void sendSuccess() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventSink.success(linkData);
                // Cleared after sending so a later onListen does not deliver the same payload
                // again.
                linkData = null;
            }
        });
    }

    /**
     * Null or empty description and transaction id are left unset. Custom values are stringified
     * and null values dropped, so {"amount": 50, "note": null} logs only amount as "50".
     */
    private void addEvent(String eventName, String eventDescription, String transactionID, HashMap<String, Object> values){
        BranchEvent branchEvent = new BranchEvent(eventName);
        if(eventDescription != null && eventDescription.isEmpty() == false)
            branchEvent.setDescription(eventDescription);
        if(transactionID != null && transactionID.isEmpty() == false)
            branchEvent.setTransactionID(transactionID);
        if(values != null){
            for (Map.Entry pair : values.entrySet()) {
                if(pair.getValue() != null) {
                    // Keys are cast to String, so every key in branchData must be a string.
                    branchEvent.addCustomDataProperty((String) pair.getKey(), pair.getValue().toString());
                }
            }
        }

        branchEvent.logEvent(this.context);
    }


    /**
     * Replays any pending result when Dart subscribes. If both linkData and branchError are set,
     * the success is sent and the error is kept.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
        if (linkData != null) {
            sendSuccess();
        } else if(branchError != null) {
            sendError();
        }
    }

    @Override
    public void onCancel(Object arguments) {

    }
    

@Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Wrapped so every reply below is posted to the main thread.
        MainThreadResult mResult = new MainThreadResult(result);
        switch (call.method) {
            case "_getInstallLink":
                String installLink = getInstallLink();
                if (installLink == null) {
                    mResult.error("BRANCH_0001", "Getting error while fetching install link.",
                            null);
                    break;
                }
                mResult.success(installLink);
                break;
            case "_getInstallLinkV2":
                installLink = getInstallLinkV2();
                mResult.success(installLink);
                break;
            case "_getInstallationData":
                Map<String, Object> installData = getInstallationData();
                if (installData == null){
                    mResult.error("BRANCH_0002", "Getting error while fetching installation data.",
                            null);
                    break;
                }
                mResult.success(installData);
                break;
            case "_getSessionData":
                Map<String, Object> sessionData = getSessionData();
                if (sessionData == null){
                    mResult.error("BRANCH_0003", "Getting error while fetching session data.",
                            null);
                    break;
                }
                mResult.success(sessionData);
                break;
            case "_setUserIdentity":
                // The argument is expected to be a plain string identity.
                final String userId = call.arguments();
                Branch.getInstance().setIdentity(userId);
                mResult.success(null);
                break;
            case "_addEvent":
                // Expects a map with eventName, eventDescription, transactionId and branchData.
                // branchData must be a HashMap, or the cast throws ClassCastException.
                Map<String, Object> eventData = call.arguments();
                String eventName = (String) eventData.get("eventName");
                String eventDescription = (String) eventData.get("eventDescription");
                String transactionId = (String) eventData.get("transactionId");
                HashMap<String, Object> values = (HashMap<String, Object>)(eventData.get("branchData"));
                addEvent(eventName, eventDescription, transactionId, values);
                mResult.success(null);
                break;
            case "_logout":
                Branch.getInstance().logout();
                mResult.success(null);
                break;
            default:
                mResult.error("BRANCH_0000", "Implementation not found!", null);
                break;
        }
    }

    /**
     * Plugin registration.
     */
    public void attach(final BinaryMessenger messenger, Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // These channel names must match the ones the Dart side opens.
        methodChannel = new MethodChannel(messenger, "com.obledex.pods/branch/data");
        eventChannel = new EventChannel(messenger, "com.obledex.pods/branch/event");
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
    }

    /**
     * Re-initialises the Branch session for a newly received intent, and does nothing if no
     * activity is attached. It returns false in every case.
     */
    public boolean handleIntent(Intent intent) {
        try {
            if (this.activity != null) {
                // The extra makes Branch start a fresh session from this intent instead of keeping
                // the current one.
                intent.putExtra("branch_force_new_session", true);
                this.activity.setIntent(intent);
                final Branch.InitSessionBuilder sessionBuilder = Branch.sessionBuilder(this.activity);
                sessionBuilder.withCallback(sessionCallback);
                sessionBuilder.reInit();
            }
        } catch (final Exception e) {
            Log.e("BRANCH", e.getMessage());
        }
        return false;
    }

    /**
     * Needs attach to have supplied an activity; with a null activity the getIntent call throws,
     * and the exception is caught and logged.
     */
    public void startSession() {

        try {
            final Branch.InitSessionBuilder sessionBuilder = Branch.sessionBuilder(this.activity);
            sessionBuilder.withCallback(sessionCallback);
            // Passes the launch intent's URI so a link that opened the app can be matched to the
            // session.
            sessionBuilder.withData(this.activity.getIntent() != null ? this.activity.getIntent().getData() : null);
            sessionBuilder.init();
        } catch (final Exception e) {
            Log.e("BRANCH", e.getMessage());
        }
        // A separate try lets validation run even when session init failed, and logs each failure
        // on its own.
        try {
            IntegrationValidator.validate(this.activity);
        } catch (final Exception e) {
            Log.e("BRANCH", e.getMessage());
        }
    }

}
