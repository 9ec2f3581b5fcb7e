/*
 * Small working replacement of Firebase Authentication for this app, written from the app's
 * callers: only the members the app calls, plus what they need to work. It is a plain stand-in
 * with no real authentication: the signed-in user is the phone number typed into the stand-in
 * sign-in screen of com.firebase.ui.auth, kept in memory for the life of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Knows the signed-in user of this process. */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when nobody signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes this user the signed-in user (the stand-in sign-in screen calls it). */
    public Task<Void> updateCurrentUser(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }
}
