/*
 * Shows a support chat web page in a WebView for one app user and company. onCreate looks up both
 * records by the ids in the launching intent's extras, shows a blocking progress dialog,
 * configures the WebView, builds a query string from the locale, user and company fields, and
 * loads it. The WebViewClient dismisses the dialog when the page finishes. The back key steps
 * through page history before closing, the home button reloads the page, and the close menu item
 * finishes the activity.
 */
package com.renriro.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renriro.app.ZmActivity;
import com.renriro.general.ZmApplication;
import com.renriro.ui.analytics.AnalyticsHelper;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.Locale;

public class WebViewSupportActivity extends ZmActivity {
	
	private SettingsStore manager;
	private Context context;
	private WebView webView;
	private ProgressDialog progressDialog = null;
	private Configuration configuration;
	private Company2 company;
	private PanelAccess appUser;

	// WebView Params
    private final String langParam = "lang";
    private final String fromParam = "from";	
    private final String userPhoneParam = "appUserPhone";
    private final String userIdParam = "appUserId";
    private final String userNameParam = "appUserName";
    private final String companyIdParam = "companyId";
    private final String companyNameParam = "companyName";
	private final String userEmailParam = "appUserEmail";

	boolean supportEnabled = true;
	boolean supportLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		this.context = this;
		this.manager = SettingsFactory.create(this.context);
		this.configuration = this.context.getResources().getConfiguration();
		
		Intent intent = this.getIntent();
		// Both extras have to resolve to stored records, because the URL building below reads
		// fields from company and appUser without checking them.
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null) {
				if(extras.containsKey("companyId")){
					long id = extras.getLong("companyId");
					this.company = CompanyStoreFactory.create(this.context).getById(id);
				}
				if(extras.containsKey("appUserId")){
					long id = extras.getLong("appUserId");
					this.appUser = AppUserStoreFactory.create(this.context).getById(id);

				}
			}
		}

		ZmApplication.refresh();
		

		// The dialog cannot be cancelled by the user, so it stays up until onPageFinished or
		// onDestroy dismisses it.
		this.progressDialog = new ProgressDialog(this.context, R.style.customAlertDialogStyle);
		this.progressDialog.setMessage(this.getString(R.string.loading));
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.show();
		
		this.setContentView(R.layout.webview);
		
	    this.webView = findViewById(R.id.webview);
	    
	    WebSettings WebSettings = this.webView.getSettings();
	    WebSettings.setJavaScriptEnabled(true);	    
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setAppCacheEnabled(true);
	    webView.getSettings().setDomStorageEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // Only API levels up to JELLY_BEAN_MR2 get an explicit database path under the app's
	    // private data directory.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	      webView.getSettings().setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
	    }
	    
		String headerTitle = "Z " + this.getString(R.string.app_name) + " - " + getString(R.string.support);
		this.getSupportActionBar().setTitle(headerTitle);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);

		
		// When logging is on, a chrome client is installed that hands console messages to the
		// default handling.
		if (Logger.enabled) {
			this.webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
				    return super.onConsoleMessage(cm);
				}

			});
		}
	    
	    this.webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            if (progressDialog != null && progressDialog.isShowing()) {
	            	// Dismissing can throw once the activity's window is gone, so a failure here
	            	// is only logged.
	            	try {
	            		progressDialog.dismiss();
					} catch (Exception e) {
						Logger.log(WebViewSupportActivity.this.getClass().getName(), "WebViewQuiz - onPageFinished() - Dismiss ProgressDialog.");
					} 
	            }
	        }
	    });

		// Example result:
		// ?lang=en&from=app&appUserPhone=...&appUserId=...&appUserName=...&companyId=...&companyName=...,
		// with &appUserEmail=... added last when present.
		StringBuffer url = new StringBuffer("https://www.app.example/chat/trengo.php");
	    
        url.append("?" + this.langParam + "=" + Locale.getDefault().getLanguage());
        url.append("&" + this.fromParam + "=app");
               
        url.append("&" + this.userPhoneParam + "=" + this.appUser.getPhoneNumber());
        url.append("&" + this.userIdParam + "=" + this.appUser.getAppUserId());
        // Names go through Uri.encode so spaces and '&' cannot break the query string.
        // String.valueOf turns a null name into the text null before encoding. The phone number
        // and ids are appended as they are.
        url.append("&" + this.userNameParam + "=" + Uri.encode(String.valueOf(this.appUser.getName())));
               
        url.append("&" + this.companyIdParam + "=" + this.company.getCompanyForeignId());
        url.append("&" + this.companyNameParam + "=" + Uri.encode(String.valueOf(this.company.getName())));
     
         String userEmail = this.appUser.getRepresentedUserEmail();
		// TextUtils.isEmpty is true for both null and "", so in either case the email parameter is
		// left out entirely.
		if(!TextUtils.isEmpty(userEmail)){
	         url.append("&" + this.userEmailParam + "=" + Uri.encode(userEmail));
		}

		Logger.log("DevSupport", "url: " + url);
	    
		// Cookies are accepted before the load, so the page can set them from its first response.
		CookieManager.getInstance().setAcceptCookie(true);
	    this.webView.loadUrl(url.toString());	
		
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_support, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is reported as handled, so it is not passed on to the superclass.
        if (item == null){
            return true;
        }
        switch (item.getItemId()) {
            // The action bar home button reloads the chat page rather than navigating up.
            case android.R.id.home:
            	this.webView.reload();
            	return true;
            case R.id.imClose:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes through the WebView's history first and closes the activity only when there is
	    // none. Returning true keeps the default back handling from also running.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (this.webView.canGoBack())
	        	this.webView.goBack();
	        else
	            finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return super.onKeyUp(keyCode, event);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	/**
	* Called when leaving the activity
	*/
	@Override
	public void onPause()
	{
		super.onPause();
		ZmApplication.refresh();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ZmApplication.refresh();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The analytics session ends every time the activity stops, including when it is only sent
		// to the background.
		AnalyticsHelper.endSession();
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
}
