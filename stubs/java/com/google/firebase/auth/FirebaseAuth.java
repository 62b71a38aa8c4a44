// Stand-in for Firebase Auth: e-mail accounts kept in memory, answers delivered later on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps accounts in a map keyed by lower-cased e-mail, with no network; unlike Firebase, failures
 * are plain Exceptions carrying Firebase's messages, and passwords of any length are accepted.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted.";

    final Map<String, FirebaseUser> accounts = new HashMap<>();
    FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return later(null, "The email address is badly formatted.");
        }
        if (accounts.containsKey(email.toLowerCase())) {
            return later(null, "The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(email, password);
        accounts.put(email.toLowerCase(), user);
        current = user;
        return later(new AuthResult() { }, null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return later(null, "The email address is badly formatted.");
        }
        FirebaseUser user = accounts.get(email.toLowerCase());
        if (user == null) {
            return later(null, NO_USER);
        }
        if (!user.password.equals(password)) {
            return later(null, "The password is invalid or the user does not have a password.");
        }
        current = user;
        return later(new AuthResult() { }, null);
    }

    /**
     * Sends no e-mail; it only reports whether the address has an account.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !accounts.containsKey(email.toLowerCase())) {
            return later(null, NO_USER);
        }
        return later(null, null);
    }

    public void signOut() {
        current = null;
    }

    /** A task that succeeds with result, or fails with error when it is not null, after this call returns. */
    static <T> Task<T> later(final T result, final String error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    source.setResult(result);
                } else {
                    source.setException(new Exception(error));
                }
            }
        });
        return source.getTask();
    }
}
