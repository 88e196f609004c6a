// The example of Firebase's component code: an app's components are made by Firebase's component
// runtime, and it prints a tag's heart-beat code twice in one day and
// the user-agent string with two library versions registered. HostMain runs it under Robolectric.
package io.flutter.host;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.KotlinDetector;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the application whose context the components below receive.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run makes the runtime run its executor work on the calling thread, and the
        // empty registrar list means only the components listed here exist. The context is
        // registered as a component so that components needing a Context can get one.
        ComponentRuntime app = new ComponentRuntime(Runnable::run, List.of(),
                Component.of(context, Context.class),
                DefaultHeartBeatInfo.component(),
                DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("kotlin", KotlinDetector.detectVersion()),
                LibraryVersionComponent.fromContext("fire-android", c -> String.valueOf(c.getApplicationInfo().targetSdkVersion)));
        HeartBeatInfo heartBeat = app.get(HeartBeatInfo.class);
        String tag = "fire-example";
        System.out.println("heart beat " + tag + ": " + heartBeat.getHeartBeatCode(tag));
        // The same tag is queried again straight away, so any difference from the line above shows
        // the effect of the first call.
        System.out.println("heart beat " + tag + ": " + heartBeat.getHeartBeatCode(tag));
        // The user agent is assembled from the library version components registered above:
        // kotlin, and fire-android, whose version is the context's target SDK level.
        System.out.println("user agent: " + app.get(UserAgentPublisher.class).getUserAgent());
    }
}
