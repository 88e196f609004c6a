// Stand-in for Firebase Cloud Messaging (its servers can't be reached from here): getToken() hands
// out this install's registration token as a play-services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static Exception tokenError;

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The registration token; it fails while a test's own call has set an error. */
    public Task<String> getToken() {
        return tokenError != null ? Tasks.<String>forException(tokenError) : Tasks.forResult(token);
    }

    /** A test's own switch: later token requests fail with this error (null: they succeed). */
    public static void setTokenError(Exception error) {
        tokenError = error;
    }
}
