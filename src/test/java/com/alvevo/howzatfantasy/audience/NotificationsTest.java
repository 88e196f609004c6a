/*
 * Drives a freshly started app through pushed messages, taps, dismissals and dismissal broadcasts.
 * It then inspects the posted notifications, the intents behind them, the stored counters and the
 * events that reach channel listeners. Only messages whose source is audienceNetwork produce a
 * notification, and each one raises both PUSH_COUNT and NotificationConfig.COUNT_KEY.
 */
package com.alvevo.howzatfantasy.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;

import com.alvevo.howzatfantasy.R;
import com.jg.localnotifcation.jg_local_notification.NotificationConstants;
import com.jg.localnotifcation.jg_local_notification.SharedPrefsHelper;
import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;

import io.flutter.host.Console;
import io.flutter.plugin.common.EventChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Console console;
    private Context app;
    /**
     * Records successes as the event itself and errors only by their code, in arrival order.
     */
    private final List<Object> events = new ArrayList<>();
    private final EventChannel.EventSink sink = new EventChannel.EventSink() {
        public void success(Object event) { events.add(event); }
        public void error(String code, String message, Object details) { events.add(code); }
        public void endOfStream() {}
    };

    @Before
    public void start() throws Exception {
        // Each test gets a freshly started Console, and app is the application context that holds
        // the counters.
        console = new Console(new PrintStream(new ByteArrayOutputStream()));
        console.start();
        app = console.mainActivity().getApplicationContext();
    }

    @After
    public void clearSinks() {
        // The sink is static, so a test that installed one must not leave it for the next.
        AudienceFCMPlugin.eventSink = null;
    }

    private StatusBarNotification[] posted() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /**
     * Fails unless exactly one notification is showing after the push, then returns it.
     */
    private StatusBarNotification pushOne(String data) {
        console.execute("push " + data);
        assertEquals(1, posted().length);
        return posted()[0];
    }

    private int count(String key) {
        return AppPrefs.getPreferenceInt(app, key);
    }

    @Test
    public void audienceMessageShowsPictureLargeIconAndClickPayload() throws Exception {
        // The picture names give the image sizes, 64x32 for the big picture and 20x10 for the
        // large icon, so the checks below can tell which bitmap landed where.
        String data = new JSONObject().put("source", "audienceNetwork").put("title", "Toss").put("body", "India bat")
                .put("channelName", "hz_alerts").put("message_id", "m").put("deep_link", "app://match/7")
                .put("image", console.pictures().url("64x32.png")).put("largeIcon", console.pictures().url("20x10.png")).toString();
        StatusBarNotification shown = pushOne(data);
        Notification n = shown.getNotification();
        // The message asks for hz_alerts, but the notification is posted on a channel with a
        // different id, whose sound is the hzvoice raw resource.
        assertEquals("Alvevo Alerts", n.getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(manager.getNotificationChannel("Alvevo Alerts").getSound().toString().endsWith("/" + R.raw.hzvoice));
        assertEquals("Toss", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("India bat", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Width 64 comes from the 64x32 picture and height 10 from the 20x10 icon, so neither
        // image was swapped or rescaled.
        assertEquals(64, picture.getWidth());
        assertEquals(10, ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getHeight());

        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        // The click intent carries the id the notification was posted with, as a string.
        assertEquals(String.valueOf(shown.getId()), click.getStringExtra("notificationId"));
        assertEquals("app://match/7", click.getStringExtra("deep_link"));
        // The message_id extra is not the m sent in the data but a generated value starting with
        // 0:.
        assertTrue(click.getStringExtra("message_id").startsWith("0:"));
        assertTrue(click.getBooleanExtra("AudienceNotiClick", false));
        JSONObject payload = new JSONObject(click.getStringExtra("remoteMessage"));
        // Eight keys: the eight fields pushed above, source through largeIcon, all kept in the
        // forwarded payload.
        assertEquals(8, payload.length());
        assertEquals("app://match/7", payload.getString("deep_link"));
        assertEquals(1, count("PUSH_COUNT"));
        assertEquals(1, count(NotificationConfig.COUNT_KEY));
    }

    @Test
    public void channelAndStyleFollowTheMessageAndOtherSourcesShowNothing() {
        // A webengage source posts nothing and leaves PUSH_COUNT at 0.
        console.execute("push {\"source\":\"webengage\",\"title\":\"t\"}");
        assertEquals(0, posted().length);
        assertEquals(0, count("PUSH_COUNT"));

        Notification n = pushOne("{\"source\":\"audienceNetwork\",\"title\":\"t\",\"body\":\"long body\",\"channelName\":\"offers\"}").getNotification();
        // The offers channel name is posted as channel-01, and with no image the body is shown in
        // big-text style.
        assertEquals("channel-01", n.getChannelId());
        assertEquals("long body", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(n.getLargeIcon());
        // With no message_id in the data, the click extra is the empty string, not a generated id.
        assertEquals("", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message_id"));
    }

    @Test
    public void failedPictureAndIconLoadsStillShowOneNotification() {
        // Both URLs fail to load, yet exactly one notification still appears and keeps its title.
        Notification n = pushOne("{\"source\":\"audienceNetwork\",\"title\":\"late\",\"image\":\"" + console.pictures().url("gone")
                + "\",\"largeIcon\":\"" + console.pictures().url("gone") + "\"}").getNotification();
        assertEquals("late", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tapReachesMainActivityAndTheAudienceFcmListener() throws Exception {
        AudienceFCMPlugin.eventSink = sink;
        StatusBarNotification shown = pushOne("{\"source\":\"audienceNetwork\",\"title\":\"t\",\"id\":\"u1\"}");
        // Tapping clears PUSH_COUNT and the notification, and the sink receives the original
        // message as a JSON string.
        console.execute("tap-notification " + shown.getId());
        assertEquals(0, count("PUSH_COUNT"));
        assertEquals(0, posted().length);
        assertEquals("u1", new JSONObject((String) events.get(0)).getString("id"));
    }

    @Test
    public void dismissLowersCountAndBadgeNeverBelowZero() {
        // Resolving a home launcher and a badge update receiver lets the app send its badge
        // broadcast, which badge() reads back.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        pushOne("{\"source\":\"audienceNetwork\",\"title\":\"a\"}");
        console.execute("push {\"source\":\"audienceNetwork\",\"title\":\"b\"}");
        assertEquals(2, count(NotificationConfig.COUNT_KEY));

        // Dismissing one of two notifications lowers the count from 2 to 1 and sends badge 1.
        console.execute("dismiss " + posted()[0].getId());
        assertEquals(1, count(NotificationConfig.COUNT_KEY));
        assertEquals(1, badge());
        // Two more dismissal broadcasts against a count of 1 stop at 0, and the badge follows
        // without going negative.
        console.execute("broadcast " + PNNotificationDismissedReceiver.class.getName());
        console.execute("broadcast " + PNNotificationDismissedReceiver.class.getName());
        assertEquals(0, count(NotificationConfig.COUNT_KEY));
        assertEquals(0, badge());
    }

    private int badge() {
        // Reads the badge_count extra of the latest broadcast, or -1 when it has none.
        List<Intent> sent = shadowOf((android.app.Application) app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void localNotificationDismissalSetsFlagAndSendsEvent() {
        // Listens on the local-notification event channel with the same sink, then sends one
        // dismissal with a payload and one without.
        console.messenger().listen("jg_local_notification/events", null, sink);
        console.execute("broadcast com.jg.localnotifcation.jg_local_notification.MyNotificationDismissedReceiver {\"payload\":\"p\"}");
        console.execute("broadcast com.jg.localnotifcation.jg_local_notification.MyNotificationDismissedReceiver {\"other\":1}");
        assertTrue(SharedPrefsHelper.getFlag(app, NotificationConstants.dismissedAction));
        assertEquals("p", ((Map<?, ?>) events.get(0)).get("payload"));
        assertEquals(true, ((Map<?, ?>) events.get(0)).get("bNotifDismissed"));
        assertTrue(((Map<?, ?>) events.get(1)).containsKey("payload"));
        // A dismissal without a payload still sends the key, holding null.
        assertNull(((Map<?, ?>) events.get(1)).get("payload"));
    }
}
