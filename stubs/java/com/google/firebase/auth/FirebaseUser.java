// Stand-in for Firebase Auth: an account kept in memory by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Profile changes and delete() take effect before their tasks complete, unlike Firebase, which
 * applies them once the server answers.
 */
public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    final String password;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        return FirebaseAuth.later(null, null);
    }

    /** Removes the account; if it is the signed-in one, signs out. */
    public Task<Void> delete() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.accounts.remove(email.toLowerCase());
        if (auth.current == this) {
            auth.signOut();
        }
        return FirebaseAuth.later(null, null);
    }
}
