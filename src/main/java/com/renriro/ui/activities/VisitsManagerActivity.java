/*
 * Opens the panel's visits map inside a WebView by posting the device's credentials and its latest
 * reading to a login endpoint. onCreate reads the selected company, token, device id and key from
 * settings, builds a URL-encoded form body and posts it; destUrl names the page to show after
 * login. A WebViewClient keeps every navigation inside the view. It uses loadFinished and
 * redirected to keep the loading dialog up through a chain of redirects, and dismisses it only
 * when a page finishes with no redirect pending.
 */
package com.renriro.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renriro.app.ZmActivity;
import com.renriro.general.ZmApplication;
import com.renriro.ui.analytics.AnalyticsHelper;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VisitsManagerActivity extends ZmActivity {
    private WebView webView;
    private ProgressDialog progressDialog = null;
    private Configuration configuration;
    private Context context;
    private SettingsStore settings;

    /* Parameters that we may want to send to Backoffice */
    private final String deviceIdKey = "deviceId";
    private final String keyParam = "key";
    private final String tokenParam = "token";
    private final String packageParam = "package";
    private final String versionParam = "version";
    private final String platformParam = "zmPlatform";
    private final String visitIdParam = "zfAccomplishedVisitId";
    private final String companyIdParam = "companyId";
    private final String destUrlParam = "destUrl";
    private final String payloadParam = "payload";

    /**
     * Navigation state. Starting a new URL load before the previous one has finished marks a
     * redirect. onPageFinished then keeps the dialog up and resets redirected instead of
     * dismissing.
     */
    boolean loadFinished = true;
    boolean redirected = false;
    /**
     * Stays -1 when no company is selected, and is sent in that form.
     */
    private Long companyId = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        context = this;
        settings = SettingsFactory.create(context);
        configuration = context.getResources().getConfiguration();

        String selectedCompanyId = settings.getValue("appUserSelected");
        // A missing or empty selection leaves companyId at -1.
        if (!TextUtils.isEmpty(selectedCompanyId)) {
            companyId = Long.valueOf(selectedCompanyId);
        }

        /* Create a ProgressDialog shown while pages load. */
        progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
        // Shown by the web client whenever a load starts. It is dismissed in onPageFinished or in
        // onDestroy.
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);


        setContentView(R.layout.webview);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);

        // Page console messages are forwarded to Logger only when logging is enabled.
        if (Logger.enabled) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Logger.logInfo("VisitsManagerActivity", consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

                /* A new load started before the previous one finished
                 * counts as a redirect */
                Logger.logDebug("VisitsManagerActivity", "shouldOverrideUrlLoading() - " + url);
                // Example: page A starts and loadFinished becomes false. A navigates to B before
                // finishing, so redirected becomes true. A's onPageFinished sees redirected, skips
                // the dismiss and resets it. B's onPageFinished then sets loadFinished to true and
                // dismisses the dialog.
                if (!loadFinished) {
                    redirected = true;
                }

                loadFinished = false;
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                Logger.logDebug("VisitsManagerActivity", "onPageStarted() - " + url);

                loadFinished = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logDebug("VisitsManagerActivity", "onPageFinished() - " + url);
                Logger.logDebug("VisitsManagerActivity", "onPageFinished() - redirect: " + redirected);
                Logger.logDebug("VisitsManagerActivity", "onPageFinished() - loadingFinished: " + loadFinished);
                if (!redirected) {
                    loadFinished = true;
                }

                if (loadFinished && !redirected) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // A failure to dismiss is only logged.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                            Logger.logDebug("VisitsManagerActivity", "WebViewQuiz - onPageFinished() - Dismiss ProgressDialog.");
                        }
                    }
                } else {
                    redirected = false;
                }
            }
        });

        /* Prepare the params posted to the panel login:
         * token, deviceId, key, package, zmPlatform, sysPropLocale,
         * version, companyId, destUrl (the link to display at the panel) and payload
         * */

        JSONObject payload = ReadingStoreFactory.create(VisitsManagerActivity.this).getReading(settings.getValue("deviceId")).getReadings();

        // Form body in name=value&name=value layout. Token, device id, key, version, destUrl and
        // payload go through encodeParam. Package name, platform, locale and companyId are
        // appended as they are.
        StringBuffer parameters = new StringBuffer("");
        parameters.append(tokenParam + "=" + encodeParam(settings.getValue("httpToken")));
        parameters.append("&" + deviceIdKey + "=" + encodeParam(settings.getValue("deviceId")));
        parameters.append("&" + keyParam + "=" + encodeParam(settings.getValue("deviceKey")));
        parameters.append("&" + packageParam + "=" + context.getPackageName());
        parameters.append("&" + platformParam + "=" + "android-zf3");
        parameters.append("&sysPropLocale=" + configuration.locale.getLanguage());

        try {
            // If the version lookup fails, only the version field is left out and the post still
            // goes ahead.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            parameters.append("&" + versionParam + "=" + encodeParam(packageInfo.versionName));
        } catch (Exception ex) {
            Logger.logDebug("VisitsManagerActivity", "Could not get package version number: " + ex.getMessage());
        }

        parameters.append("&" + companyIdParam + "=" + companyId);
        // Encoding turns "/#visits/map" into "%2F%23visits%2Fmap", so the # stays part of the
        // value.
        parameters.append("&" + destUrlParam + "=" + encodeParam("/#visits/map"));
        parameters.append("&" + payloadParam + "=" + encodeParam(payload.toString()));

        // postUrl sends the body as a POST using its UTF-8 bytes.
        webView.postUrl("https://panel.routebook.example/login/procDevice.php",
                EncodingUtils.getBytes(parameters.toString(), "UTF-8"));

    }

    /**
     * String.valueOf turns a null into the text "null", so a missing setting is sent as that word.
     * URLEncoder escapes reserved characters and turns spaces into plus signs, so "a b&c" becomes
     * "a+b%26c". If UTF-8 is unsupported, the raw text is returned.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return text;
        }
    }

    /**
     * Consumes the first back-key press and starts tracking it. Repeats and other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Start tracking the back key so it is handled on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Activity's default key-up handling calls onBackPressed for a tracked back key that was
        // not cancelled, which completes the press started in onKeyDown.
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session when the screen is no longer visible.
        AnalyticsHelper.endSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports pause and resume to ZmApplication, matching the other screens.
        ZmApplication.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.activityResumed();
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog's window from staying attached to an activity that is
        // being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
