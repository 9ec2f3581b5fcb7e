/*
 * Checks the server for a required app update and stores the answer in settings. checkAppVersion
 * sends a GET request when an update is already pending, when no sync time exists, or when more
 * than 600 seconds have passed since the last one. The reply is handled on a new thread. Success
 * stores the update code and server version and posts dispatcher message 63; any failure posts 64.
 * Both paths save the sync time that gates the next check.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.responseObjects.appVersion.AppVersionData;
import com.brarinix.zoemob.api.sync.responseObjects.appVersion.AppVersionResponse;
import com.brarinix.zoemob.api.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class AppVersionSync extends SyncBase  {

	Gson gson;
	private SettingsStore preferences;
	public AppVersionSync(Context context) {
		super(context);
		this.lastSyncTimeKey = "appVersionLastSyncTime";
		this.preferences = SettingsFactory.create(context);
		this.gson = new GsonBuilder().create();
	}


	public final void checkAppVersion() {
		int lastSync = this.getLastSyncTime();
		int now = CommonUtils.currentSeconds();
		
		// Without a pending update, check at most once every ten minutes
		String versionChecker = preferences.getValue("appVersionHasUpdate");
		// Grouped as (flag set and not 0) or no prior sync or over 600 seconds elapsed. Example:
		// last sync 1000, flag 0, now 1500 is skipped; now 1601 is sent.
		if (versionChecker != null && !versionChecker.equalsIgnoreCase("0") || lastSync <= 0 || now > lastSync + 10 * 60){
			
			String url = preferences.getValue("appVersionURL");
			if (url == null || url.length() <= 0){
				url = "https://api.tracking.example/attendants/forceUpdate.php";
				preferences.putValue("appVersionURL", url);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "GET");
			
			sendRequest(url, params, this.responseListener, this.errorListener);
		}
	}
	
	private Response.Listener<String> responseListener = new Response.Listener() {
		@Override
		public final void onResponse(final Object obj) {
			
			final String body = ((String)obj);
			
			new Thread(new Runnable() {
				
				@Override
				public final void run() {
					
					// An empty body returns without saving the sync time or posting a message.
					if (TextUtils.isEmpty(body)){
						return;
					}
					
					AppVersionResponse response;
					try {
						response = gson.fromJson(body, AppVersionResponse.class);
					} catch (RuntimeException e) {
						response = null;
					}
					// An unreadable reply or one without a status counts as a failed check.
					if (response != null && response.getStatus() != null
							&& response.getStatus().getCode().intValue() == 200){
						AppVersionData data = response.getData();
						
						SettingsStore preferences = SettingsFactory.create(context);
						
						// With no data object, the flag is stored as 0 and the server version as
						// an empty string.
						int date = 0;
						String currentVersion = "";
						if (data != null){
							// Negative update codes become 0, which the gate in checkAppVersion
							// reads as no pending update.
							date = data.getUpdateCode().intValue() >= 0 ? data.getUpdateCode().intValue() : 0;
							
							if (!TextUtils.isEmpty(data.getLastVersion())){
								currentVersion = data.getLastVersion();
							}else{
								// Without a server version, the installed version name is used; -1
								// remains if the package lookup fails.
								currentVersion = "-1";
								try {
									PackageManager pm = context.getPackageManager();
									PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
									currentVersion = pinfo.versionName;
								} catch (Exception e) {
								}
							}
						}
						
						preferences.putValue("appVersionHasUpdate", date + "");
						preferences.putValue("appVersionServer", currentVersion + "");
						
						SyncDispatcher.sendMessage(63);
						
					}else{
						SyncDispatcher.sendMessage(64);
					}
					
					saveLastSyncTime();
					
				}
			}).start();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public final void onErrorResponse(VolleyError error) {
			// Saving the time on error delays the next check by ten minutes, unless an update is
			// already pending.
			saveLastSyncTime();
			SyncDispatcher.sendMessage(64);
		}
	};
}
