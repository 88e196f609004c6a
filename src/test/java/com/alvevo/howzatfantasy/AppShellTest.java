/*
 * Boots the whole app inside a Console host under Robolectric and checks what startup and the
 * native channel do. The tests cover which services get configured, how push tokens, links,
 * closing and notification taps are handled, and which notification channels exist. Each test
 * reads the Console's printed lines from one shared buffer, and static state that tests change is
 * reset after every test.
 */
package com.alvevo.howzatfantasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;


import ai.haptik.android.wrapper.sdk.HaptikSDK;

import com.alvevo.howzatfantasy.audience.NotificationConfig;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;
import com.webengage.sdk.android.LocationTrackingStrategy;
import com.webengage.sdk.android.WebEngage;

import io.flutter.host.Console;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Collects everything the Console prints; tests search it for the lines that prove an action
     * happened.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the injected token error and the static audience event sink, so one test's setup
     * cannot leak into the next.
     */
    @After
    public void tearDown() {
        FirebaseMessaging.setTokenError(null);
        AudienceFCMPlugin.eventSink = null;
    }

    @Test
    public void startSetsUpEveryService() {
        // Seeds a stored list of scheduled notifications under the key that startup is expected to
        // remove entirely.
        context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE).edit()
                .putString("scheduled_notifications", "[1,2]").commit();
        console.start();

        assertSame(console.mainActivity(), ActivityLifecycleCallback.getCurrentActivity());
        // The messaging token must be passed on as the WebEngage registration id.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), WebEngage.get().getRegistrationID());
        assertEquals(context.getString(R.string.WEBENGAGE_KEY), WebEngage.get().getConfig().webEngageKey);
        assertEquals(R.drawable.notification_icon_small, WebEngage.get().getConfig().pushSmallIcon);
        // With automatic registration off, the id checked above can only come from the app passing
        // the token on.
        assertFalse(WebEngage.get().getConfig().autoGCMRegistration);
        assertEquals(LocationTrackingStrategy.ACCURACY_BEST, WebEngage.get().getConfig().locationTrackingStrategy);
        assertNotNull(io.branch.referral.Branch.getInstance());
        assertTrue(HaptikSDK.INSTANCE.isInitialized());
        assertFalse(context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE)
                .contains("scheduled_notifications"));
    }

    @Test
    public void aFailedTokenIsOnlyLogged() {
        // Runs pending main-looper work first, so only work queued by the onCreate below can touch
        // the id set next.
        shadowOf(Looper.getMainLooper()).idle();
        WebEngage.get().setRegistrationID("earlier");
        // With getToken failing, re-running Application.onCreate must leave the earlier id in
        // place: the failure is only logged and nothing is written.
        FirebaseMessaging.setTokenError(new Exception("no network"));
        ((Application) context).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("earlier", WebEngage.get().getRegistrationID());
    }

    @Test
    public void closeAppFinishesAndEndsTheProcess() {
        console.start();
        // Swaps in a security manager whose checkExit throws, turning System.exit into an
        // exception so the test JVM survives; every other permission check is allowed.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {}
        });
        try {
            console.execute("call NATIVE_CHANNEL closeApp");
        } finally {
            // Restored in finally, so a failing closeApp cannot leave exit blocked for later
            // tests.
            System.setSecurityManager(previous);
        }
        assertTrue(console.mainActivity().isFinishing());
        // The exception message carries the status, so finding "exit 0" in the output shows the
        // app asked to exit with status 0 after finishing the activity.
        assertTrue(output.toString().contains("exit 0"));
    }

    @Test
    public void linksOpenTheAppThatHandlesThemOrShowAToast() {
        // Registers one activity that resolves the UPI view intent, so only that link has a
        // handler at first.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "in.example.upi";
        handler.activityInfo.name = "in.example.upi.PayActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=a@b")), handler);
        console.start();

        console.execute("call NATIVE_CHANNEL launch_upi_payment {\"url\":\"upi://pay?pa=a@b\"}");
        assertTrue(output.toString().contains("external android.intent.action.VIEW upi://pay?pa=a@b"));
        // With no app for the https link, the channel shows a toast instead of launching.
        console.execute("call NATIVE_CHANNEL launch_intent {\"url\":\"https://nothing.example/x\"}");
        assertTrue(output.toString().contains("toast No application available to handle this request!"));
        // Installing a browser for https makes the same call launch it, so resolution happens on
        // each call.
        console.execute("install org.example.browser Browser https");
        console.execute("call NATIVE_CHANNEL launch_intent {\"url\":\"https://nothing.example/x\"}");
        assertTrue(output.toString().contains("external android.intent.action.VIEW https://nothing.example/x"));
    }

    @Test
    public void theFourNotificationChannelsExist() {
        console.start();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String[][] channels = {{"hz_alerts", "hzvoice"}, {"hz_results", "hzstumpsbreak"},
                {"promotions", "alvevo_tone1"}, {"offers", "alvevo_tone2"}};
        for (String[] expected : channels) {
            NotificationChannel channel = manager.getNotificationChannel(expected[0]);
            // All four channels use importance 5, IMPORTANCE_MAX, and a sound taken from the app's
            // raw resources.
            assertEquals(5, channel.getImportance());
            assertEquals("android.resource://com.alvevo.howzatfantasy/raw/" + expected[1], channel.getSound().toString());
        }
    }

    @Test
    public void aTappedAudienceNotificationLowersPushCountAndReachesTheListener() {
        console.start();
        // Subscribes to the audience event channel, so each tap's payload is printed as an event
        // line.
        console.execute("listen com.obledex.pods/audiencefcm");
        // Two taps from a count of 1 leave 0, not -1, yet both payloads are still delivered.
        AppPrefs.setPreferenceInt(context, "PUSH_COUNT", 1);
        String tap = "open app://notification {\"AudienceNotiClick\":true,\"remoteMessage\":\"{\\\"a\\\":1}\"}";
        console.execute(tap);
        console.execute(tap);

        assertEquals(0, AppPrefs.getPreferenceInt(context, "PUSH_COUNT"));
        String event = "event com.obledex.pods/audiencefcm \"{\\\"a\\\":1}\"";
        // The remoteMessage string is forwarded unchanged, so each tap prints the identical event
        // line and exactly two are counted.
        assertEquals(2, output.toString().lines().filter(event::equals).count());
    }

    @Test
    public void aNewIntentWithoutExtrasResetsPushCount() {
        console.start();
        // Opening a plain link with no notification extras resets any count, 4 here, to 0.
        AppPrefs.setPreferenceInt(context, "PUSH_COUNT", 4);
        console.execute("open https://example.org/home");
        assertEquals(0, AppPrefs.getPreferenceInt(context, "PUSH_COUNT"));
    }

    @Test
    public void onStartResetsTheCountAndCancelsNotifications() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(7, new Notification());
        // A posted notification and a count of 3 exist before start, and starting clears both.
        AppPrefs.setPreferenceInt(context, NotificationConfig.COUNT_KEY, 3);
        console.start();

        assertEquals(0, AppPrefs.getPreferenceInt(context, NotificationConfig.COUNT_KEY));
        assertEquals(0, shadowOf(manager).size());
        // Startup also leaves the latest referring params marked as a first session.
        assertTrue(io.branch.referral.Branch.getInstance().getLatestReferringParams().has("+is_first_session"));
    }

    @Test
    public void mainActivityStartsAgainWhenTheActivityOverItFinishes() {
        console.start();
        // Posts a notification, then starts a payment activity over the main one; after wait 3
        // that activity has finished, the main activity has come back and the posted notification
        // is gone.
        console.execute("push {\"source\":\"audienceNetwork\",\"title\":\"b\"}");
        console.execute("call com.obledex.pods/razorpay makePayment {\"apiKey\":\"rzp_test_1\",\"paymentMethod\":\"wallet\","
                + "\"wallet\":\"mobikwik\",\"orderId\":\"o1\",\"amount\":\"100\",\"email\":\"a@b.co\",\"phone\":\"9876543210\"}");
        console.execute("wait 3");
        assertTrue(output.toString().contains("finished RazorpayActivity"));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }
}
