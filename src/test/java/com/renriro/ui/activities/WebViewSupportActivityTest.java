package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.renriro.MainScreen;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Support (deep link "support"): the chat page opens with the app user's and company's fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class WebViewSupportActivityTest {

    private MainScreen main;

    @After
    public void tearDown() {
        main.stop();
    }

    @Test
    public void theSupportLinkOpensTheChatWithTheUsersFields() throws Exception {
        main = new MainScreen("\"companyName\":\"Shops\"");
        main.start(new Intent(Intent.ACTION_VIEW, Uri.parse("zlifecare://support")));

        Intent support = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (support != null && !WebViewSupportActivity.class.getName().equals(support.getComponent().getClassName())) {
            support = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainScreen.ID, support.getLongExtra("appUserId", -1));
        WebViewSupportActivity chat = Robolectric.buildActivity(WebViewSupportActivity.class, support).setup().get();

        String url = shadowOf((WebView) chat.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("=" + MainScreen.ID + "&") && url.contains("=Ana") && url.contains("=Shops"));
        assertTrue(url, url.contains("&companyId=" + MainScreen.ID + "&"));
    }
}
