// The console of the start: it plays the Dart side (method calls, event listeners) and the Android
// user (links, taps, typing, back) against the app running in Robolectric, one line at a time, and
// prints every outcome on one line. It follows the activities the app starts: its own are created,
// others are recorded as the external app last started, whose result `result` gives.
package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvevo.howzatfantasy.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.belbevel.android.payment.util.Constant;
import com.belbevel.gateway.GatewayStandIn;
import com.obledex.audience_sdk.server.AudienceServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import loopback.PictureServer;

public class Console {
    /** One console command: the rest of its line. */
    public interface Command {
        void run(String args) throws Exception;
    }

    /** An activity of the app that the console created, and who started it for which request. */
    static class Started {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Kept in registration order, so the unknown-command error lists the commands in the order the
     * constructor added them.
     */
    protected final Map<String, Command> commands = new LinkedHashMap<>();
    private final PrintStream out;
    /**
     * Stack of created activities; the head is the foreground one, and MainActivity is always at
     * the bottom.
     */
    private final Deque<Started> activities = new ArrayDeque<>();
    private ActivityController<MainActivity> main;
    private AudienceServer audienceServer;
    /**
     * How many toasts have been reported so far; settle prints only when Robolectric's shown count
     * exceeds it.
     */
    private int toastsSeen;
    /**
     * Index of the next gateway request to print; requests below it were printed by earlier settle
     * passes.
     */
    private int gatewayRequestsSeen;
    /** The app outside this one that was started last: its caller and request code. */
    protected Activity externalCaller;
    /**
     * Below zero means no outside app is waiting to answer; result refuses to run then.
     */
    protected int externalRequestCode = -1;
    private PictureServer pictures;
    /**
     * Added to each pushed message id, so two pushes in the same millisecond still get different
     * ids.
     */
    private int pushes;
    /** The app's AsyncTasks run one at a time on this thread, counted so that a command can wait for them. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Raised before a task is queued and lowered in a finally block after it runs, so a count of
     * zero means nothing is queued or running, even when a task throws.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /** The belbevel checkout's payment gateway (stubs/com/belbevel/gateway). */
    protected final GatewayStandIn gateway = new GatewayStandIn();

    /**
     * Each key is the first word of an input line; the lambda receives the rest of the line.
     */
    public Console(PrintStream out) {
        this.out = out;
        commands.put("call", this::call);
        commands.put("listen", this::listen);
        commands.put("open", this::open);
        commands.put("screen", args -> screen());
        commands.put("tap", args -> find(args.trim()).performClick());
        commands.put("type", this::type);
        commands.put("back", args -> back());
        commands.put("wait", args -> waitFor(Double.parseDouble(args.trim())));
        commands.put("server", args -> print("server pushed to " + audienceServer.push(args.trim()) + " clients"));
        commands.put("push", this::push);
        commands.put("notifications", args -> notifications());
        commands.put("tap-notification", args -> fire(args, true));
        commands.put("dismiss", args -> fire(args, false));
        commands.put("broadcast", this::broadcast);
        commands.put("install", this::install);
        commands.put("result", this::result);
        commands.put("page", args -> page());
    }

    /** Application.onCreate has run; the stand-in servers start, then MainActivity as Android starts it. */
    public void start() {
        // The stand-in servers of stubs/ start here, each printing its address.
        try {
            // The servers start before MainActivity is built, and the gateway address is stored in
            // Constant first, so the app sees these addresses from its first moment; an
            // IOException here aborts the whole start.
            audienceServer = AudienceServer.start();
            pictures = PictureServer.start();
            Constant.setGatewayUrl(gateway.start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        print("audience server " + audienceServer.getUrl());
        print("pictures " + pictures.url(""));
        print("gateway " + Constant.getGatewayUrl());
        // Installed before the activity is set up, so AsyncTasks started while MainActivity is
        // being created already run on the counted background thread instead of Robolectric's own
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // A null caller keeps MainActivity on the stack for good, so foreground() always has an
        // entry to return.
        activities.push(new Started(main, null, -1));
        print("started " + main.get().getClass().getName());
        // Processes whatever MainActivity queued or started during creation before the first
        // command is read.
        settle();
    }

    public GatewayStandIn gateway() {
        return gateway;
    }

    public MainActivity mainActivity() {
        return main.get();
    }

    public PictureServer pictures() {
        return pictures;
    }

    public Activity foreground() {
        return activities.peek().controller.get();
    }

    public BinaryMessenger messenger() {
        return main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Runs one line; a line that can't be read prints an error and the console goes on. */
    public void execute(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Splits at the first run of whitespace only: "call a b {}" gives the command "call" and
        // the arguments "a b {}".
        String[] parts = line.split("\\s+", 2);
        Command command = commands.get(parts[0]);
        try {
            if (command == null) {
                throw new IllegalArgumentException("unknown command " + parts[0] + "; commands: " + commands.keySet());
            }
            command.run(parts.length > 1 ? parts[1] : "");
        } catch (Exception e) {
            // Any exception, including a missing view or bad JSON, becomes one "error" line and
            // the next line still runs.
            print("error " + e);
        }
        // Runs even after an error, so anything the failed command had already triggered is still
        // settled and printed.
        settle();
    }

    /**
     * Synchronized because replies, events and background work can print from other threads;
     * flushing keeps each line visible at once.
     */
    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    private void call(String args) throws JSONException {
        // At most three parts, so JSON arguments may contain spaces: "call ch m {"a": 1}" gives
        // channel "ch", method "m" and the JSON text.
        String[] parts = args.split("\\s+", 3);
        if (parts.length < 2) {
            throw new IllegalArgumentException("call <channel> <method> [json arguments]");
        }
        String channel = parts[0];
        String method = parts[1];
        // Without a third part the method is invoked with null arguments.
        Object arguments = parts.length > 2 ? fromJson(parts[2]) : null;
        boolean handled = messenger().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("reply " + channel + " " + method + " success " + toJson(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                print("reply " + channel + " " + method + " error " + code + " " + toJson(message) + " " + toJson(details));
            }

            @Override
            public void notImplemented() {
                print("reply " + channel + " " + method + " notImplemented");
            }
        });
        // A false return means no handler took the call, and none of the Result callbacks will
        // print.
        if (!handled) {
            print("reply " + channel + " " + method + " no handler on the channel");
        }
    }

    private void listen(String args) {
        String channel = args.trim();
        // The null argument goes to the stream handler as its listen arguments; each event then
        // prints one "event" line on the channel.
        boolean handled = messenger().listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                print("event " + channel + " " + toJson(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                print("event " + channel + " error " + code + " " + toJson(message) + " " + toJson(details));
            }

            @Override
            public void endOfStream() {
                print("event " + channel + " end");
            }
        });
        print(handled ? "listening " + channel : "error no stream handler on " + channel);
    }

    private void open(String args) throws JSONException {
        String[] parts = args.trim().split("\\s+", 2);
        // The first word is the link's URI and any remaining text is a JSON object of extras.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[0]));
        if (parts.length > 1) {
            putExtras(intent, new JSONObject(parts[1]));
        }
        // Delivered as a new intent to the existing MainActivity, as when a link opens an app that
        // is already running.
        main.newIntent(intent);
        print("opened " + parts[0]);
    }

    /** A data message (string values) with a new message id arrives at the app's messaging service; it waits for the service's background work. */
    private void push(String args) throws Exception {
        JSONObject data = new JSONObject(args.trim());
        Context app = mainActivity().getApplicationContext();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        // Every value becomes a string through toString, so {"n":5} arrives as the extra "5".
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.get(key).toString());
        }
        // Shape "0:" + current millis + "%" + push counter, so each push carries a message id the
        // service hasn't seen before.
        String id = "0:" + System.currentTimeMillis() + "%" + (++pushes);
        intent.putExtra(FirebaseMessagingService.EXTRA_MESSAGE_ID, id);
        // Resolution is limited to the app's package by setPackage, so only the app's own
        // messaging service can match.
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        if (service == null) {
            throw new IllegalStateException("no service for " + intent.getAction());
        }
        Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
        // Runs the service through one full create, start and destroy cycle; its background work
        // may outlive destroy, hence the wait that follows.
        Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
        awaitBackground();
        print("pushed " + id + " to " + type.getSimpleName());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mainActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void notifications() {
        StatusBarNotification[] active = notificationManager().getActiveNotifications();
        print("notifications " + active.length);
        for (StatusBarNotification posted : active) {
            Notification notification = posted.getNotification();
            // Only the dimensions of the big picture and the large icon are printed, enough to
            // tell whether an image was loaded.
            Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
            Icon largeIcon = notification.getLargeIcon();
            Drawable icon = largeIcon != null ? largeIcon.loadDrawable(mainActivity()) : null;
            print("notification " + posted.getId() + " channel " + toJson(notification.getChannelId())
                    + " title " + toJson(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + " text " + toJson(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    + " style " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                    + " picture " + (picture != null ? picture.getWidth() + "x" + picture.getHeight() : "none")
                    + " largeIcon " + (icon != null ? icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight() : "none"));
        }
    }

    /** The user taps a posted notification (its content intent) or swipes it away (its delete intent). */
    private void fire(String args, boolean tap) throws Exception {
        int id = Integer.parseInt(args.trim());
        Notification notification = null;
        // The loop doesn't stop at the first match; if ids repeat, the last matching notification
        // is used.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            if (posted.getId() == id) {
                notification = posted.getNotification();
            }
        }
        if (notification == null) {
            throw new IllegalArgumentException("no notification " + id);
        }
        PendingIntent pending = tap ? notification.contentIntent : notification.deleteIntent;
        // A swipe always removes the notification; a tap removes it only when the notification
        // asked to be cancelled on tap.
        if (!tap || (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(id);
        }
        if (pending == null) {
            print("notification " + id + " has no " + (tap ? "content" : "delete") + " intent");
            return;
        }
        ShadowPendingIntent shadow = shadowOf(pending);
        // A copy of the saved intent, so the launch path never changes the PendingIntent's own
        // intent.
        Intent intent = new Intent(shadow.getSavedIntent());
        // Broadcast pending intents go to the manifest receiver; an intent for MainActivity reuses
        // the running instance; any other intent is started from the foreground activity without
        // asking for a result.
        if (shadow.isBroadcast()) {
            deliver(intent);
        } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            main.newIntent(intent);
            print("new intent MainActivity");
        } else {
            launch(foreground(), intent, -1);
        }
    }

    private void broadcast(String args) throws Exception {
        String[] parts = args.trim().split("\\s+", 2);
        // The receiver is named by class inside the app's own package, making the broadcast
        // explicit.
        Intent intent = new Intent().setClassName(mainActivity().getPackageName(), parts[0]);
        if (parts.length > 1) {
            putExtras(intent, new JSONObject(parts[1]));
        }
        deliver(intent);
    }

    /** The system delivers an explicit broadcast to one of the app's receivers declared in its manifest. */
    private void deliver(Intent intent) throws Exception {
        Context app = mainActivity().getApplicationContext();
        ComponentName component = intent.getComponent();
        // The result is unused; getReceiverInfo throws NameNotFoundException when the package
        // manager knows no receiver of that name, so an undeclared class is rejected before it is
        // instantiated.
        app.getPackageManager().getReceiverInfo(component, 0);
        // A new receiver instance is made for each delivery through its no-argument constructor,
        // as the system does for manifest receivers.
        BroadcastReceiver receiver = Class.forName(component.getClassName()).asSubclass(BroadcastReceiver.class)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, intent);
        // onReceive may hand work to AsyncTasks or the main looper; waiting lets its outcome print
        // before "delivered".
        awaitBackground();
        print("delivered to " + receiver.getClass().getSimpleName());
    }

    /** Waits (10 s at most) until the app's AsyncTasks are done and the main looper has nothing due. */
    public void awaitBackground() throws InterruptedException {
        // The deadline is 10,000,000,000 ns, that is 10 s, checked about every 10 ms, so at most
        // about a thousand rounds.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            // Settling first runs due looper work, which may itself queue more background tasks,
            // before the idle test.
            settle();
            // Both conditions must hold in the same round: a finished task can post to the main
            // looper, and looper work can start a task.
            if (backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        // Timing out is reported, not thrown, so the command that waited still completes.
        print("error background work still running");
    }

    /** JSON extras as intent extras: strings, booleans, ints, longs and doubles. */
    protected static void putExtras(Intent intent, JSONObject extras) throws JSONException {
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // JSON numbers arrive as Integer, Long or another Number type: 5 becomes an int extra,
            // 5000000000 a long and 1.5 a double; anything else, nested objects included, becomes
            // its string form.
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).doubleValue());
            } else {
                intent.putExtra(key, value.toString());
            }
        }
    }

    private void screen() {
        Activity activity = foreground();
        print("screen " + activity.getClass().getSimpleName());
        // Prints the visible view tree in depth-first order, then the shown dialog's tree, then
        // the latest toast ever shown, even one printed before.
        printViews(activity.getWindow().getDecorView());
        Dialog dialog = shownDialog();
        if (dialog != null) {
            print("dialog");
            printViews(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The dialog shown last, when it is still shown over the foreground activity, which is not finishing. */
    private Dialog shownDialog() {
        // Only the most recently shown dialog is considered; an older dialog that is still showing
        // is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Activity owner = dialog.getOwnerActivity();
        // Without an owner activity, the context chain is unwrapped through ContextWrapper base
        // contexts until an Activity is found or the chain ends.
        for (Context context = dialog.getContext(); owner == null && context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            owner = context instanceof Activity ? (Activity) context : null;
        }
        // A dialog with no activity behind it is still treated as shown; one that belongs to a
        // covered or finishing activity is hidden.
        return owner == null || (owner == foreground() && !owner.isFinishing()) ? dialog : null;
    }

    private void printViews(View view) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // Views with neither an id nor text, such as plain layout containers, are skipped, but
        // their children are still visited.
        if (view.getId() != View.NO_ID || (text != null && !text.isEmpty())) {
            print("view " + idName(view) + " " + view.getClass().getSimpleName() + (text != null ? " " + toJson(text) : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }

    /**
     * Gives "-" for a view without an id, the resource entry name when it resolves, or "#" plus
     * the numeric id when the lookup throws, as happens for ids generated at run time.
     */
    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "-";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    /** The shown view (in the dialog on top, else the foreground activity) by id name, or by its text. */
    protected View find(String name) {
        // The dialog's tree is searched before the activity's, so a name that exists in both
        // resolves to the dialog.
        List<View> roots = new ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(foreground().getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, name);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private static View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view matches by id name or by exact, case-sensitive text; the search is depth-first
        // and the first match wins.
        if (idName(view).equals(name) || (view instanceof TextView && ((TextView) view).getText().toString().equals(name))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back goes to the dialog on top when one is shown (a cancelable one is cancelled), else to the activity. */
    private void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            // Whether the dialog closes is left to the dialog's own back handling.
            dialog.onBackPressed();
        } else {
            foreground().onBackPressed();
        }
    }

    /** Types the text into a text field, or selects the spinner's entry that has that text. */
    private void type(String args) {
        // The first word names the view and the rest of the line is the text, spaces kept: "type
        // note pay now" sets "pay now".
        String[] parts = args.trim().split("\\s+", 2);
        String text = parts.length > 1 ? parts[1] : "";
        View view = find(parts[0]);
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                // Spinner entries are compared by their string form, exactly.
                if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
                    spinner.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("no entry " + text + " in " + parts[0]);
        }
        ((TextView) view).setText(text);
    }

    /** Lets the app's timers and background work run for this long. */
    public void waitFor(double seconds) throws InterruptedException {
        // Real and looper time advance together: 1.5 s gives a deadline 1,500,000,000 ns away,
        // about thirty rounds that each move the main looper clock 50 ms ahead and sleep 50 ms.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // Settles after every step, so activities started and toasts shown by timers are
            // handled while time passes.
            settle();
        }
    }

    /**
     * Runs what is due on the main looper, creates the activities the app started (its own, pausing
     * and stopping the one they cover) or records the outside app started, closes finished
     * activities (restarting and resuming the one uncovered) handing their results back, and
     * prints new toasts and the requests the gateway has had.
     */
    public void settle() {
        // Repeats until a pass changes nothing, because a newly created activity can start another
        // at once, and a result handed back can make the caller start or finish one.
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            List<String> requests = gateway.requests();
            // Prints only requests added since the last pass: with three requests and one already
            // seen, entries 1 and 2 are printed.
            for (; gatewayRequestsSeen < requests.size(); gatewayRequestsSeen++) {
                print("gateway " + requests.get(gatewayRequestsSeen));
            }
            Activity top = foreground();
            // Only the foreground activity is checked; each pass takes one start request off it
            // and runs it.
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                changed = true;
                launch(top, started.intent, started.requestCode);
            }
            Started current = activities.peek();
            // The root entry has no caller, so MainActivity is never popped even when it finishes.
            if (current.caller != null && current.controller.get().isFinishing()) {
                changed = true;
                activities.pop();
                Activity finished = current.controller.get();
                // The finished activity is torn down before the activity below is restarted and
                // resumed, the order Android uses when returning to a covered activity.
                current.controller.pause().stop().destroy();
                activities.peek().controller.restart().resume();
                print("finished " + finished.getClass().getSimpleName() + " result " + shadowOf(finished).getResultCode());
                // The result goes back only for starts that asked for one; plain starts carry -1.
                if (current.requestCode >= 0) {
                    shadowOf(current.caller).callOnActivityResult(current.requestCode,
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
            }
        }
        // Several toasts since the last check print once, with the text of the latest only.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void launch(Activity caller, Intent intent, int requestCode) {
        // Only an explicit component in the caller's own package is created here; implicit intents
        // and other packages count as outside apps.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(caller.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The covered activity is paused before the new one is set up and stopped after,
                // following Android's lifecycle order for an activity being covered.
                ActivityController<? extends Activity> covered = activities.peek().controller.pause();
                activities.push(new Started(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
                covered.stop();
                print("started " + type.getSimpleName());
                return;
            } catch (ClassNotFoundException e) {
                // An unknown class is reported, then falls through and is recorded as an outside
                // app.
                print("error no activity " + intent.getComponent().getClassName());
            }
        }
        // Replaces any earlier outside app, so result always answers the one started last.
        externalCaller = caller;
        externalRequestCode = requestCode;
        print("external " + intent.getAction() + " " + intent.getData() + " package " + intent.getPackage()
                + (intent.getComponent() != null ? " component " + intent.getComponent().flattenToShortString() : ""));
    }

    /**
     * An app that handles links of a scheme (a last word in lower case after the label; upi when
     * there is none) is installed (the Google Pay and PhonePe packages too).
     */
    private void install(String args) throws Exception {
        String[] parts = args.trim().split("\\s+", 2);
        // Splitting an empty argument string yields one empty word, so this catches a missing
        // package name.
        if (parts[0].isEmpty()) {
            throw new IllegalArgumentException("install <package> <label> [scheme]");
        }
        // The label defaults to the package name; a trailing lower-case word becomes the scheme:
        // "pkg My Pay mypay" gives label "My Pay" and scheme mypay, while "pkg My Pay" keeps label
        // "My Pay" and scheme upi, since "Pay" has a capital.
        String label = parts.length > 1 ? parts[1] : parts[0];
        String scheme = "upi";
        int last = label.lastIndexOf(' ');
        if (last > 0 && label.substring(last + 1).matches("[a-z][a-z0-9+.-]*")) {
            scheme = label.substring(last + 1);
            label = label.substring(0, last);
        }
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = parts[0];
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = parts[0];
        info.applicationInfo = app;
        ShadowPackageManager packages = shadowOf(mainActivity().getPackageManager());
        packages.installPackage(info);
        // The package gets one activity, named the package plus ".PayActivity", that Android's
        // intent resolution can find.
        ComponentName component = new ComponentName(parts[0], parts[0] + ".PayActivity");
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        // Exported with a VIEW filter in the DEFAULT category for the scheme, so implicit queries
        // for links of that scheme list this app.
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
        print("installed " + parts[0] + " " + toJson(label) + " " + scheme);
    }

    /** The outside app started last answers its caller, as a UPI or Google Pay app would. */
    private void result(String args) throws JSONException {
        // The first word is the result code as an integer, for example -1 for Activity.RESULT_OK;
        // the rest is a JSON object of extras for the result intent.
        String[] parts = args.trim().split("\\s+", 2);
        if (externalCaller == null || externalRequestCode < 0) {
            throw new IllegalStateException("no outside app is waiting to answer");
        }
        Intent data = new Intent();
        if (parts.length > 1) {
            putExtras(data, new JSONObject(parts[1]));
        }
        Activity caller = externalCaller;
        int requestCode = externalRequestCode;
        // The pending state is cleared before the callback, so if the caller starts another
        // outside app inside onActivityResult, that new record is kept.
        externalCaller = null;
        externalRequestCode = -1;
        shadowOf(caller).callOnActivityResult(requestCode, Integer.parseInt(parts[0]), data);
        print("answered " + caller.getClass().getSimpleName() + " result " + parts[0]);
    }

    /**
     * Plays the browser engine for the web view on screen (Robolectric's loads no page): its page
     * is requested (POSTed when the activity posts it), redirects are followed, and each address
     * is offered to the web view's client the way a page load does.
     */
    private void page() throws IOException {
        Activity activity = foreground();
        WebView web = findWebView(activity.getWindow().getDecorView());
        if (web == null) {
            throw new IllegalStateException("no web view on screen");
        }
        // The address and POST body come from the foreground activity's own intent extras; a POST
        // is made only when req_load_type is "posturl", in any letter case.
        String url = activity.getIntent().getStringExtra("web_url");
        String post = "posturl".equalsIgnoreCase(activity.getIntent().getStringExtra("req_load_type"))
                ? activity.getIntent().getStringExtra("req_load_type_param") : null;
        // At most ten addresses are followed, so a redirect loop ends after ten requests.
        for (int hops = 0; url != null && hops < 10; hops++) {
            print("page " + url);
            // When the client takes the address over, no request is made and the walk ends there.
            if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                return;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by this loop instead of by HttpURLConnection, so every hop is
            // printed and offered to the client.
            conn.setInstanceFollowRedirects(false);
            if (post != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(post.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Only 3xx answers continue, for example 302 moves on to its Location header; any
            // other status ends the walk.
            url = code / 100 == 3 ? conn.getHeaderField("Location") : null;
            // Only the first request carries the POST body; redirected addresses are fetched with
            // GET.
            post = null;
            if (url == null) {
                print("page status " + code);
            }
            conn.disconnect();
        }
    }

    /**
     * Depth-first search that returns the first web view found, visible or not.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A JSON text as the values Flutter's codec hands the platform: maps, lists, numbers, strings. */
    public static Object fromJson(String text) throws JSONException {
        // nextValue accepts any single JSON value, so a bare number or string is valid arguments
        // too.
        return unwrap(new JSONTokener(text).nextValue());
    }

    /**
     * Converts recursively, so '{"a":[1,null]}' becomes a HashMap whose "a" is a list of 1 and
     * null; JSON null becomes Java null at any depth.
     */
    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        // Strings are quoted directly; other values go through JSONObject.wrap, which turns maps
        // and lists into JSON objects and arrays.
        Object wrapped = value instanceof String ? value : JSONObject.wrap(value);
        // JSON allows "/" unescaped; the console prints it plain.
        return (wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped)).replace("\\/", "/");
    }
}
