/*
 * Sets up the app's SDKs when the process starts. It registers CleverTap's activity callbacks,
 * then fetches the FCM token in the background and passes it to WebEngage. It starts Branch and
 * initializes WebEngage using the key from string resources, with automatic GCM registration
 * turned off. It then initializes Haptik and empties the stored list of scheduled notifications.
 */
package com.alvevo.howzatfantasy;

import ai.haptik.android.wrapper.sdk.HaptikSDK;
import ai.haptik.android.wrapper.sdk.model.InitData;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvevo.howzatfantasy.audience.ScheduledNotificationsClearer;
import com.webengage.sdk.android.LocationTrackingStrategy;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.WebEngageConfig;
import com.webengage.webengage_plugin.WebengageInitializer;

import io.branch.referral.Branch;
import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {

    @Override
    public void onCreate() {
        // This is registered before super.onCreate, so CleverTap sees every activity of the
        // process from the first one onward.
        com.clevertap.android.sdk.ActivityLifecycleCallback.register(this);
        super.onCreate();





        // getToken is asynchronous, so the listener may run after the WebEngage initialization
        // below. On failure, only a warning is logged and WebEngage gets no registration ID during
        // this launch.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    /**
                     * Called when the {@link Task} completes.
                     *
                     * @param task the {@code Task} that completed.
                     */
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("WEBENGAGE", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        WebEngage.get().setRegistrationID(token);
                    }
                });

        Branch.enableLogging();
        Branch.getAutoInstance(this);
        // The value is in milliseconds, so 5000 means Branch waits at most five seconds for the
        // Play Store install referrer.
        Branch.setPlayStoreReferrerCheckTimeout(5000);

        String key = getResources().getString(R.string.WEBENGAGE_KEY);

        // Because automatic GCM registration is false, WebEngage depends on the token that the FCM
        // listener above sets.
        WebengageInitializer.initialize(this,
                new WebEngageConfig.Builder()
                        .setWebEngageKey(key)
                        .setAutoGCMRegistrationFlag(false)
                        .setLocationTrackingStrategy(LocationTrackingStrategy.ACCURACY_BEST)
                        .setPushSmallIcon(R.drawable.notification_icon_small)
                        .build()
        );

        InitData initData = new InitData();
        initData.setNoHeader(false);
        HaptikSDK.INSTANCE.init(this,initData);

        // MainActivity.configureFlutterEngine also runs this, so the list is emptied both at
        // process start and each time the engine is configured.
        ScheduledNotificationsClearer.clearScheduledNotifications(this);
    }
}
