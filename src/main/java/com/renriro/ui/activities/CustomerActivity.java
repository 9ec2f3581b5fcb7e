package com.renriro.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.renriro.app.ZmActivity;
import com.renriro.ui.fragments.customer.CustomerMainFragment;
import com.zlifecare.R;

/**
 * Shows a customer's screen (CustomerMainFragment) outside MainActivity, for the customer info
 * buttons of the visit screens and the visit row menu. Extras: "customerId" (the customer's
 * server id) and "accountId" (the account whose app user and company the screen uses), each as
 * long or Long.
 */
public class CustomerActivity extends ZmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.customer_screen_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // CustomerMainFragment keeps its arguments in static fields, so they are loaded again on
        // every creation, also when the fragment itself is restored.
        Bundle extras = getIntent().getExtras();
        Bundle args = new Bundle();
        args.putLong("customerId", readId(extras, "customerId"));
        args.putLong("accountId", readId(extras, "accountId"));
        CustomerMainFragment.loadArguments(args);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flCustomerContainer, new CustomerMainFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static long readId(Bundle extras, String key) {
        Object value = extras == null ? null : extras.get(key);
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }
}
