/*
 * Sends JSON POST requests to the gateway and parses each answer into a given class. post queues
 * postNow on a shared daemon thread pool and delivers either the result or an ErrorObject through
 * the Callback, posted to the main looper. postNow does the blocking HTTP exchange itself, and
 * runInBackground shares the same pool for other blocking jobs.
 */
package com.belbevel.android.payment.service;

import android.os.Handler;
import android.os.Looper;

import com.belbevel.android.payment.model.response.ErrorObject;
import com.belbevel.android.payment.util.Constant;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the gateway: each call sends its body as JSON to a path under the gateway address,
 * off the main thread, and hands the parsed answer (or the error) back on the main thread.
 */
public class PaymentService {

    /**
     * Every failure in post, whatever its cause, is reported with this code and the exception's
     * message.
     */
    public static final String ERROR_NO_RESPONSE = "ERROR_BELBEVEL_100";

    /**
     * A cached pool reuses idle threads and creates new ones for bursts of calls; daemon threads
     * do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "belbevel-service");
        t.setDaemon(true);
        return t;
    });

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onResponse(T response);

        void onError(ErrorObject error);
    }

    public <T> void post(final String path, final Object body, final Class<T> type, final Callback<T> callback) {
        EXECUTOR.execute(() -> {
            try {
                final T response = postNow(path, body, type);
                mainHandler.post(() -> callback.onResponse(response));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than a
                // null field.
                final ErrorObject error = new ErrorObject(ERROR_NO_RESPONSE, String.valueOf(e.getMessage()));
                mainHandler.post(() -> callback.onError(error));
            }
        });
    }

    /** Blocking; never call it on the main thread. */
    public <T> T postNow(String path, Object body, Class<T> type) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Constant.getGatewayUrl() + path).openConnection();
        try {
            // Connecting may take 15 seconds and each read 30; a timeout surfaces as an
            // IOException, and so reaches onError when called through post.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 is an error and its body is not read, so for example a
            // 404 becomes "HTTP 404".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String text = readAll(conn.getInputStream());
            Constant.showOutputLog("BelbevelService", path + " -> " + text);
            T response = gson.fromJson(text, type);
            // Gson returns null for an empty body, so an empty 2xx answer becomes an error instead
            // of a null response.
            if (response == null) {
                throw new IOException("Empty response");
            }
            return response;
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }

    /** Runs a blocking job off the main thread. */
    public static void runInBackground(Runnable job) {
        EXECUTOR.execute(job);
    }
}
