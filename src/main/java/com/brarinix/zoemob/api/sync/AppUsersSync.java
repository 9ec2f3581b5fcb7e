/*
 * Fetches the app users of every stored company and saves each user not marked i as a panel access
 * record. syncAllAppUsers sends one request per company. syncAppUsers puts the company id both in
 * the request data and in the payload, so the response listener can tell which company a reply
 * belongs to. The listener runs on the delivering thread and reports through the event bus. It
 * posts a PriorityHolder with 1 for a 200 reply, and 2 for an empty, unreadable or non-200 reply
 * or a network error.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company2.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.PriorityHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.request.SyncPayload;
import com.brarinix.zoemob.api.sync.responseObjects.Users.User;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUsersResponse;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.Config;
import com.brarinix.zoemob.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUsersSync extends SyncBase {

	private Gson gson;
	private SettingsStore preferences;
	public AppUsersSync(Context context) {
		super(context);
		
		preferences = SettingsFactory.create(this.context);
		gson = new GsonBuilder().create();
	}

	public final void syncAllAppUsers() {

		// Nothing is sent when the store returns null or no companies.
		List<Company2> companies = CompanyStoreFactory.create(context).getAll();
		if (companies != null && companies.size() > 0) {
			for (Company2 company : companies) {
				syncAppUsers(company.getCompanyForeignId());
			}
		}
	}

	public final void syncAppUsers(long companyId) {

		String url = preferences.getValue("appUsersURL");
		// An empty setting falls back to the default URL, which is saved for later calls.
		if (TextUtils.isEmpty(url)) {
			url = "https://api.tracking.example/attendants/zfAppUsers.php";
			preferences.putValue("appUsersURL", url);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "GET");

		SyncPayload payload = new SyncPayload();
		// If building the JSON fails, the request still goes out with only cmd and no data entry.
		try {

			JSONObject data = new JSONObject();
			data.put("zfCompanyId", companyId);
			
			params.put("data", data.toString());
			
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to create data object!");
		}

		// The company id rides in the payload's first-seen slot and comes back on the response,
		// where it becomes the success event's timestamp.
		payload.setFirstSeen(companyId);
		sendModelRequest(url, payload, params, responseListener, errorListener);
	}

	private Response.Listener<SyncPayload> responseListener = new Response.Listener() {
		@Override
		public final void onResponse(Object o) {
			
			SyncPayload payload = (SyncPayload) o;
			String body = payload.getBody();
			
			// Empty bodies, parse errors and replies without a status code all post the failure
			// holder and stop here.
			if (TextUtils.isEmpty(body)){
				EventBus.getDefault().post(new PriorityHolder(2));
				return;
			}
			
			if (Logger.debugEnabled)
				Logger.debug(this.getClass().getName(), body);
			
			AppUsersResponse response;
			try {
				response = gson.fromJson(body, AppUsersResponse.class);
			} catch (JsonParseException e) {
				EventBus.getDefault().post(new PriorityHolder(2));
				return;
			}
			if (response == null || response.getStatus() == null || response.getStatus().getCode() == null) {
				EventBus.getDefault().post(new PriorityHolder(2));
				return;
			}
			if (response.getStatus().getCode().intValue() == 200){
				List<AppUser> appUsers = response.getData();
				if (appUsers != null && appUsers.size() > 0){
					
					AppUserStore appUserDao = AppUserStoreFactory.create(context);
					
					for (AppUser appUser : appUsers) {
						
						// Users with status i, in any case, are skipped and leave any stored
						// record as it was.
						if (!TextUtils.isEmpty(appUser.getStatus()) && appUser.getStatus().equalsIgnoreCase("i")){
							continue;
						}
						
						// Each user gets a fresh record. Only non-empty fields are copied, and the
						// three ids are parsed as longs.
						PanelAccess pAccess = new PanelAccess();
						
						//UpdateModel
						if (!TextUtils.isEmpty(appUser.getAccountId()))
							pAccess.setAccountId(Long.valueOf(appUser.getAccountId()));
						if (!TextUtils.isEmpty(appUser.getActiveDeviceId()))
							pAccess.setCustomerId(Long.valueOf(appUser.getActiveDeviceId()));
						if (!TextUtils.isEmpty(appUser.getZfAppUserId()))
							pAccess.setAppUserId(Long.valueOf(appUser.getZfAppUserId()));
						if (!TextUtils.isEmpty(appUser.getName()))
							pAccess.setName(appUser.getName());
						if (!TextUtils.isEmpty(appUser.getJobTitle()))
							pAccess.setJobTitle(appUser.getJobTitle());
						if (!TextUtils.isEmpty(appUser.getPhoneNumber()))
							pAccess.setPhoneNumber(appUser.getPhoneNumber());
						if (!TextUtils.isEmpty(appUser.getStatus()))
							pAccess.setStatus(appUser.getStatus());
						
						// A weekday key appears only when the user has a value for it, so a user
						// with no schedule is stored as an empty JSON object.
						JSONObject vigency = new JSONObject();
						try {
							if (!TextUtils.isEmpty(appUser.getVigencyMon()))
								vigency.put("vigencyMon", appUser.getVigencyMon());
							if (!TextUtils.isEmpty(appUser.getVigencyTue()))
								vigency.put("vigencyTue", appUser.getVigencyTue());
							if (!TextUtils.isEmpty(appUser.getVigencyWed()))
								vigency.put("vigencyWed", appUser.getVigencyWed());
							if (!TextUtils.isEmpty(appUser.getVigencyThu()))
								vigency.put("vigencyThu", appUser.getVigencyThu());
							if (!TextUtils.isEmpty(appUser.getVigencyFri()))
								vigency.put("vigencyFri", appUser.getVigencyFri());
							if (!TextUtils.isEmpty(appUser.getVigencySat()))
								vigency.put("vigencySat", appUser.getVigencySat());
							if (!TextUtils.isEmpty(appUser.getVigencySun()))
								vigency.put("vigencySun", appUser.getVigencySun());
							
						} catch (JSONException e) {
							Logger.error(this.getClass().getName(), "Error to load scheduleWork json - appuser");
						}

						pAccess.setSchedule(vigency.toString());
						
						// The config is stored as its JSON form only when the reply includes one.
						Config configObj = appUser.getConfig(); 
						if (configObj != null){
							pAccess.setConfig(gson.toJson(configObj));
						}
						
						// Represented users, when present, are stored as a JSON array in the
						// avatar URL field.
						List<User> representedUsers = appUser.getRepresentedUsers();
						if (representedUsers != null && representedUsers.size() > 0){
							pAccess.setAvatarUrl(gson.toJson(representedUsers));
						}
						
						// Records are saved one by one as the loop goes.
						appUserDao.save(pAccess);
					}
					
					// The timestamp carries the company id taken from the payload. It is set
					// whenever the reply listed at least one user, even if every user was skipped.
					PriorityHolder hold = new PriorityHolder(1);
					hold.timestamp = payload.getFirstSeen();
					EventBus.getDefault().post(hold);
				}else{
					// An empty or missing list still counts as success, but the holder carries no
					// company id.
					EventBus.getDefault().post(new PriorityHolder(1));
				}
			}else{
				EventBus.getDefault().post(new PriorityHolder(2));
			}
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public final void onErrorResponse(VolleyError error) {
			// Network errors report the same failure holder as unreadable replies.
			EventBus.getDefault().post(new PriorityHolder(2));
		}
	};
}
