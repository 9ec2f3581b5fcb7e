/*
 * Abstract preference screen whose onResume only defers to the platform implementation.
 */
package com.renriro;

import android.preference.PreferenceActivity;

public abstract class ZmPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();
    }
}
