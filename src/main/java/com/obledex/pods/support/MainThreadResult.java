/*
 * Wraps a Flutter MethodChannel.Result so that every reply is posted to the main looper, letting
 * plugin code answer from any thread. Each of the three calls posts a Runnable that forwards to
 * the wrapped result and swallows any exception it throws; success also logs the value first.
 */
package com.obledex.pods.support;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public class MainThreadResult implements MethodChannel.Result
{
    private MethodChannel.Result delegate;
    private Handler mainHandler;

    public MainThreadResult(MethodChannel.Result delegate)
    {
        this.delegate = delegate;
        // Handler on the main looper, so each delegate call runs on the UI thread whatever thread
        // made the call.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Exceptions thrown by the delegate are dropped here, so they never reach the
                    // main looper.
                    delegate.error(errorCode, errorMessage, errorDetails);
                }
                catch (Exception ignored)
                {
                }
            }
        });
    }

    @Override
    public void notImplemented()
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    delegate.notImplemented();
                }
                catch (Exception ignored)
                {
                }
            }
        });
    }

    @Override
    public void success(final Object obj)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null obj makes toString throw; the catch skips the log only, and
                    // success(null) is still delivered below.
                    Log.d("RESULT", obj.toString());
                } catch (Exception e){}
                try
                {
                    delegate.success(obj);
                }
                catch (Exception ignored)
                {
                }
            }
        });
    }
}
