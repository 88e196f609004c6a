/*
 * Checks that a MainThreadResult built around a MethodChannel.Result hands success, error and
 * notImplemented, called from a worker thread, to the delegate on the main looper, in call order.
 * It also checks that a delegate that throws from success does not stop the later calls from
 * arriving.
 */
package com.obledex.pods.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainThreadResultTest {
    @Test
    public void repliesFromAnyThreadReachTheMainThreadAndAFailingDelegateIsContained() throws Exception {
        List<String> replies = new ArrayList<>();
        MethodChannel.Result delegate = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add((Thread.currentThread() == Looper.getMainLooper().getThread()) + ":" + result);
                // Throwing here is what shows that the later error and notImplemented calls still
                // reach the delegate.
                throw new IllegalStateException("reply failed");
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add("error " + code);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        };
        MainThreadResult result = new MainThreadResult(delegate);
        Thread worker = new Thread(() -> {
            result.success(null);
            result.error("E1", "m", null);
            result.notImplemented();
        });
        worker.start();
        worker.join();
        // The worker has finished, yet nothing has reached the delegate, because the calls are
        // only queued on Robolectric's main looper.
        assertEquals(0, replies.size());
        shadowOf(Looper.getMainLooper()).idle();
        // "true:null" shows that success ran on the main thread; the order matches the order the
        // worker called them in.
        assertEquals(List.of("true:null", "error E1", "notImplemented"), replies);
    }
}
