// Stand-in for the Flutter engine's FlutterFragmentActivity. As the real one: onCreate creates the
// engine, calls configureFlutterEngine (whose default registers the app's generated plug-ins) and
// attaches the ActivityAware plug-ins; results go to the listeners plug-ins added; onDestroy
// detaches the plug-ins and destroys the engine.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        activityBinding = flutterEngine.getPlugins().attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            Log.w("FlutterFragmentActivity", "No GeneratedPluginRegistrant: no plug-ins registered");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The host (the Dart side's stand-in) reaches the engine's channels through this. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only activity results reach plug-ins here; the engine's activity also passes new intents
        // and permission results on to them.
        activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
