package com.renriro.ui.activities;

import android.os.Bundle;

import com.renriro.app.ZmActivity;
import com.renriro.ui.fragments.SettingsFragment;

/**
 * The settings screen (drawer item 20014). It only hosts {@link SettingsFragment}, which sets up
 * the action bar and the preferences of R.xml.settings.
 */
public class SettingsActivity extends ZmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
