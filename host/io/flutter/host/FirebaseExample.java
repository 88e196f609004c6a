// The example of Firebase's component code: an app's components are made through a small container,
// as Firebase's runtime would make them, and it prints a tag's heart-beat code twice in one day and
// the user-agent string with two library versions registered. HostMain runs it under Robolectric.
package io.flutter.host;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.q.f_2;
import com.google.firebase.q.h_2;
import com.google.firebase.q.i_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentRuntime app = new ComponentRuntime(context,
                com.google.firebase.n.d_2.b(),
                com.google.firebase.q.d_2.b(),
                h_2.a("kotlin", f_2.a()),
                h_2.b("fire-android", c -> String.valueOf(c.getApplicationInfo().targetSdkVersion)));
        com.google.firebase.n.f_2 heartBeat = app.get(com.google.firebase.n.f_2.class);
        String tag = "fire-example";
        System.out.println("heart beat " + tag + ": " + heartBeat.a(tag));
        System.out.println("heart beat " + tag + ": " + heartBeat.a(tag));
        System.out.println("user agent: " + app.get(i_2.class).a());
    }
}
