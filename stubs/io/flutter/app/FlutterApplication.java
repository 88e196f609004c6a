// Stand-in for the Flutter engine's FlutterApplication (the engine can't run here): an Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        // Only the Application's own onCreate runs; Flutter's FlutterApplication also starts the
        // Flutter loader's initialization here.
        super.onCreate();
    }
}
