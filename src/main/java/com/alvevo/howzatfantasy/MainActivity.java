/*
 * Hosts the Flutter UI and links it to native features. When the engine is configured, it attaches
 * the Branch plugin, registers a "NATIVE_CHANNEL" handler that closes the app or opens URLs,
 * creates four CleverTap notification channels and clears scheduled notifications. onNewIntent
 * passes each intent to Branch and sends notification taps from AudienceNotifier to
 * AudienceFCMPlugin's event sink. onStart starts the Branch session, resets the notification
 * counter and cancels the app's notifications.
 */
package com.alvevo.howzatfantasy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.clevertap.android.sdk.CleverTapAPI;
import com.alvevo.howzatfantasy.audience.NotificationConfig;
import com.alvevo.howzatfantasy.audience.ScheduledNotificationsClearer;
import com.alvevo.howzatfantasy.branch.BranchPlugin;
import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;
import com.obledex.pods.audiencefcm.BadgeHelper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * This stays null until configureFlutterEngine runs, which is why onNewIntent and onStart both
     * check it before use.
     */
    private BranchPlugin branchPlugin;

    /**
     * Static, so it refers to the most recently configured instance; nothing in this class clears
     * it.
     */
    private static MainActivity currentActivity;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        currentActivity = this;
        branchPlugin =new BranchPlugin();
        branchPlugin.attach(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                getApplicationContext(),
                this);


        Log.d("NATIVE_CHANNEL","CREATING NATIVE CHANNEL");
        //Configuring native channel to close the app and open links
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "NATIVE_CHANNEL")
                .setMethodCallHandler(
                        (call, result) -> {
                            // Method names are compared exactly, and a call whose name matches
                            // none of the three branches does nothing.
                            if (call.method.equals("closeApp")) {

                                finish();
                                // finish() closes the activity, then System.exit(0) ends the whole
                                // process.
                                System.exit(0);

                            }else if (call.method.equals("launch_upi_payment")) {


                                // Dart must pass a map whose "url" entry holds the link to open.
                                Map<String,String> args = call.arguments();

                                String upiLink = args.get("url");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upiLink));
                                // resolveActivity returns null when no installed app handles
                                // ACTION_VIEW for this URI, for example a payment link with no
                                // payment app installed. In that case only a toast is shown
                                // instead of calling startActivity.
                                if (null != intent.resolveActivity(getPackageManager())) {
                                    startActivity(intent);
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "No application available to handle this request!",
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                            }else if (call.method.equals("launch_intent")) {


                                Map<String,String> args = call.arguments();

                                String upiLink = args.get("url");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upiLink));
                                if (null != intent.resolveActivity(getPackageManager())) {
                                    startActivity(intent);
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "No application available to handle this request!",
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                            }
                        });

        // "hz_alerts" also appears as a channelName value in AudienceNotifier, which there maps to
        // its own channel id "Alvevo Alerts".
        CleverTapAPI.createNotificationChannel(getApplicationContext(),"hz_alerts","Crease Alerts","Crease Alerts",NotificationManager.IMPORTANCE_MAX,true,"hzvoice.mp3");
        // The arguments are channel id, visible name, description, importance, show-badge flag and
        // a sound file name; each channel gets its own sound.
        CleverTapAPI.createNotificationChannel(getApplicationContext(),"hz_results","Results","Crease Match Alerts",NotificationManager.IMPORTANCE_MAX,true,"hzstumpsbreak.mp3");
        CleverTapAPI.createNotificationChannel(getApplicationContext(),"promotions","Promotions","Crease Promotions",NotificationManager.IMPORTANCE_MAX,true,"alvevo_tone1.mp3");
        CleverTapAPI.createNotificationChannel(getApplicationContext(),"offers","Crease offers","Crease Offers",NotificationManager.IMPORTANCE_MAX,true,"alvevo_tone2.mp3");

        // Application.onCreate runs this too, so scheduled notifications are cleared again
        // whenever a new engine is configured.
        ScheduledNotificationsClearer.clearScheduledNotifications(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Read before the Branch plugin marks the intent with an extra of its own.
        Bundle bundle = intent.getExtras();
        if (branchPlugin != null) {
            branchPlugin.handleIntent(intent);
        }

        // An intent with no extras counts as a plain reopen, so the "PUSH_COUNT" preference is set
        // to zero and the launcher badge is cleared.
        if(bundle==null){
            AppPrefs.setPreferenceInt(this, "PUSH_COUNT", 0);
            BadgeHelper.clearBadgeCount(this);
        }else {
            // Taps on notifications built by AudienceNotifier carry AudienceNotiClick=true. For
            // those, "PUSH_COUNT" drops by one but never goes below zero; for example, 3 becomes 2
            // and 0 stays 0.
            if(bundle!=null && bundle.containsKey("AudienceNotiClick") && bundle.getBoolean("AudienceNotiClick")){

                int badgeCount = AppPrefs.getPreferenceInt(this, "PUSH_COUNT");

                if (badgeCount != 0) {
                    AppPrefs.setPreferenceInt(this, "PUSH_COUNT", (badgeCount - 1));
                }
                // "remoteMessage" holds the JSON of the FCM data map that AudienceNotifier stored.
                // It reaches Dart only if the plugin's event sink exists; otherwise it is dropped.
                if(bundle.containsKey("remoteMessage")){
                    String data = bundle.getString("remoteMessage");
                    if(AudienceFCMPlugin.eventSink!=null){
                        AudienceFCMPlugin.eventSink.success(data);
                    }
                }
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (branchPlugin != null) {
            branchPlugin.startSession();
        }

        // This resets the COUNT_KEY counter that PNNotificationDismissedReceiver decreases; it is
        // a different key from "PUSH_COUNT" above.
        AppPrefs.setPreferenceInt(this, NotificationConfig.COUNT_KEY, 0);
        // Only on API 23 and up are all the app's notifications cancelled each time the activity
        // starts; on older versions they stay in the tray.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }

}
