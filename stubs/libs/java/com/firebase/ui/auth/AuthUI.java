/*
 * Small working replacement of FirebaseUI Auth (phone sign-in) for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work. It is a plain
 * stand-in with no real authentication: the sign-in screen asks for a phone number and returns it.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Intent that opens the sign-in screen. Declare the screen in the app's manifest:
 * activity com.firebase.ui.auth.PhoneSignInActivity, exported="false", with an intent filter
 * for action {@link #ACTION_SIGN_IN} and category DEFAULT (used when FirebaseApp is not set up
 * and the Intent cannot name the activity directly).
 */
public final class AuthUI {
    /** Provider id of phone-number sign-in. */
    public static final String PHONE_VERIFICATION_PROVIDER = "phone";
    /** Action of the sign-in screen. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.PHONE_SIGN_IN";

    static final String EXTRA_THEME = "com.firebase.ui.auth.extra.THEME";
    static final String EXTRA_LOGO = "com.firebase.ui.auth.extra.LOGO";
    static final String EXTRA_SMART_LOCK = "com.firebase.ui.auth.extra.SMART_LOCK";

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A way to sign in; this stand-in offers phone numbers only. */
    public static class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        /** Makes the phone-number sign-in option. */
        public static final class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig(PHONE_VERIFICATION_PROVIDER);
            }
        }
    }

    /** Settings of the sign-in screen; {@link #build} gives the Intent to start for a result. */
    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int theme = 0;
        private int logo = 0;
        private boolean smartLock = true;

        private SignInIntentBuilder() {
        }

        /** Recorded only: the stand-in never saves credentials. */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            smartLock = enabled;
            return this;
        }

        /** The style resource the sign-in screen uses. */
        public SignInIntentBuilder setTheme(int themeResId) {
            theme = themeResId;
            return this;
        }

        /** A drawable or mipmap resource shown at the top of the sign-in screen. */
        public SignInIntentBuilder setLogo(int logoResId) {
            logo = logoResId;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            if (idpConfigs != null) {
                providers.addAll(idpConfigs);
            }
            return this;
        }

        /** The Intent to pass to startActivityForResult. */
        public Intent build() {
            boolean phone = providers.isEmpty();
            for (IdpConfig config : providers) {
                phone |= PHONE_VERIFICATION_PROVIDER.equals(config.getProviderId());
            }
            if (!phone) {
                throw new IllegalStateException("This sign-in offers phone numbers only");
            }
            Intent intent = new Intent(ACTION_SIGN_IN);
            Context context = applicationContext();
            if (context != null) {
                intent.setClassName(context, PhoneSignInActivity.class.getName());
            }
            return intent.putExtra(EXTRA_THEME, theme)
                    .putExtra(EXTRA_LOGO, logo)
                    .putExtra(EXTRA_SMART_LOCK, smartLock);
        }
    }

    private static Context applicationContext() {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            return null; // FirebaseApp not set up: the Intent goes by its action
        }
    }
}
