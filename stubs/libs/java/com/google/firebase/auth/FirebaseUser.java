/*
 * Small working replacement of Firebase Authentication for this app, written from the app's
 * callers: only the members the app calls, plus what they need to work. It is a plain stand-in
 * with no real authentication: the signed-in user is the phone number typed into the stand-in
 * sign-in screen of com.firebase.ui.auth, kept in memory for the life of the process.
 */
package com.google.firebase.auth;

/** The signed-in user. */
public class FirebaseUser {
    private final String phoneNumber;

    /** Stand-in only: a user known by the phone number typed at sign-in. */
    public FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The phone number the user signed in with, in the form typed (digits, optional leading +). */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
