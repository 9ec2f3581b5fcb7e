/*
 * Small working replacement of FirebaseUI Auth (phone sign-in) for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. It is a plain
 * stand-in with no real authentication: the sign-in screen asks for a phone number and returns it.
 */
package com.firebase.ui.auth;

import android.content.Intent;

/** The result of a sign-in, read from the Intent the sign-in screen returned. */
public class IdpResponse {
    static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra.PROVIDER";
    static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.extra.PHONE_NUMBER";

    private final String providerType;
    private final String phoneNumber;

    private IdpResponse(String providerType, String phoneNumber) {
        this.providerType = providerType;
        this.phoneNumber = phoneNumber;
    }

    /** The response in a sign-in result Intent, or null when the user cancelled (no result). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER),
                resultIntent.getStringExtra(EXTRA_PHONE_NUMBER));
    }

    /** The result Intent carrying this phone sign-in. */
    static Intent phoneResult(String phoneNumber) {
        return new Intent()
                .putExtra(EXTRA_PROVIDER, AuthUI.PHONE_VERIFICATION_PROVIDER)
                .putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
    }

    public String getProviderType() {
        return providerType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
