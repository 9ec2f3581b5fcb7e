package com.brarinix.zoemob.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.brarinix.zoemob.api.data.providers.AlertsContract;
import com.zlifecare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ids the API module keeps as numbers must name the app's own resources.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourceIdsTest {

    @Test
    public void numericIdsResolveToTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, AppResourceIds.ColorIds.colorPrimary));
        assertEquals(ContextCompat.getColor(context, R.color.colorAccent),
                ContextCompat.getColor(context, AppResourceIds.ColorIds.colorAccent));

        new AlertsContract(context);
        assertEquals(context.getString(R.string.zm_api_authority), AlertsContract.getAuthority());
        assertEquals("content://" + context.getString(R.string.zm_api_authority) + "/alerts",
                new AlertsContract(context).getContentUri().toString());
    }
}
