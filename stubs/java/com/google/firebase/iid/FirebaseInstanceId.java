// Stand-in for Firebase Instance ID: this install's messaging token, a random UUID kept for the JVM.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    // Kept as a system property so that every Robolectric sandbox of the JVM sees the same token.
    private static final String TOKEN_PROPERTY = "firebase.iid.token";

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        synchronized (System.getProperties()) {
            String token = System.getProperty(TOKEN_PROPERTY);
            if (token == null) {
                token = UUID.randomUUID().toString();
                System.setProperty(TOKEN_PROPERTY, token);
            }
            return token;
        }
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return token;
                    }
                });
            }
        });
        return source.getTask();
    }
}
