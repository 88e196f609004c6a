/*
 * Wraps a MethodChannel.Result so each reply is posted to the main looper before reaching the
 * delegate, letting callers answer from any thread. Any exception the delegate throws is
 * swallowed, so a failed reply goes unreported.
 */
package com.alvevo.howzatfantasy.branch;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public class MainThreadResult implements MethodChannel.Result {
    private Handler mainHandler;
    private MethodChannel.Result delegate;

    public MainThreadResult(MethodChannel.Result result) {
        delegate = result;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void error(final String code, final String message, final Object details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    delegate.error(code, message, details);
                }catch(Exception ex){

                }
            }
        });
    }

    @Override
    public void notImplemented() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    delegate.notImplemented();
                }catch(Exception ex){

                }
            }
        });
    }

    @Override
    public void success(final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Logging sits in its own try because success(null) makes toString throw, and that
                // must not stop delegate.success from running.
                try{
                    Log.d("RESULT", result.toString()); 
                }catch(Exception ex){

                }
                try{
                    delegate.success(result);
                }catch(Exception ex){

                }
            }
        });
    }
}
