// Stand-in for Firebase Cloud Messaging, whose servers and project can't be had here: the token is
// random, made once per process, and handed back as a completed Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = UUID.randomUUID().toString();

    /**
     * Here getInstance needs no initialized FirebaseApp; in Firebase, it throws
     * IllegalStateException when the default app has not been initialized.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
