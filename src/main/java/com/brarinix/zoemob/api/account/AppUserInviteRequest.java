/*
 * Sends one appUser invite to a URL kept in the settings store and reports the outcome on the
 * default EventBus as an IndexHolder. It posts 1 after a 200 response that carries at least one
 * appUser, and 2 on an empty body, a parse failure, a missing status or non-200 code, an empty
 * user list or a Volley error. On success each returned appUser is merged into a JSON array stored
 * as a string under the settings key "newAppUserAdded", with at most one entry per zfAppUserId.
 * sendInvite builds the form params and passes them, with the two listener fields, to sendRequest
 * from SyncBase.
 */
package com.brarinix.zoemob.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.zoemob.api.engine.IndexHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.sync.SyncBase;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUser;
import com.brarinix.zoemob.api.sync.responseObjects.appUsers.AppUserInviteResponse;
import com.brarinix.zoemob.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUserInviteRequest extends SyncBase
{
	private Gson gson;
	private SettingsStore settings;
	
	public AppUserInviteRequest(Context context)
	{
		super(context);
		
		settings = SettingsFactory.create(this.context);
		// The listener fields are set before this constructor body runs, but they only use gson
		// and settings when a response arrives, after construction has finished.
		gson = new GsonBuilder().create();
	}
	
	/**
	 * Send an invite for an appUser.
	 * 
	 * @param zfAppUserId
	 * @param name
	 * @param phoneNumber
	 */
	public void sendInvite(final long zfAppUserId, final String name, final String phoneNumber)
	{
		/*-----------------------------------------------------------------------------------------
		 * Read url from settings store; if it is missing, store the default url and use it
		 ----------------------------------------------------------------------------------------*/
		String url = settings.getValue("appUserInviteURL");
		// If no URL is stored yet, the default is saved and the invite is sent to it.
		if (TextUtils.isEmpty(url))
		{
			url = "https://api.platform.example/attendants/zfAppUserInvite.php";
			settings.putValue("appUserInviteURL", url);
		}
		
		/*-----------------------------------------------------------------------------------------
		 * Create data to be sent in the request.
		 ----------------------------------------------------------------------------------------*/
		final Map< String, String > params = new HashMap< String, String >();
		// The request carries two form fields: cmd and a data field holding the invite JSON as a
		// string.
		params.put("cmd", "POST");
		
		// Payload shape: {"invites":[{"fromZfAppUserId":..., "phoneNumber":..., "name":...}]},
		// always with exactly one element.
		JSONObject dataToSend = new JSONObject();
		try
		{
			JSONArray invitesArray = new JSONArray();
			JSONObject tmpInvite = new JSONObject();
			
			tmpInvite.put("fromZfAppUserId", zfAppUserId);
			tmpInvite.put("phoneNumber", phoneNumber);
			tmpInvite.put("name", name);
			invitesArray.put(tmpInvite);

			dataToSend.put("invites", invitesArray);
		}
		catch (JSONException err2)
		{
			Logger.error(this.getClass().getName(), "Error to create invite!");
		}
		// If a JSONException was caught above, dataToSend is still serialised and sent with
		// whatever keys it holds.
		params.put("data", dataToSend.toString());
		sendRequest(url, params, inviteListener, errorListener);
	}
	
	/*---------------------------------------------------------------------------------------------
	 * Anonymous inner classes to listen Volley response and error
	 -------------------------------------------------------------------------------------------*/
	private Response.Listener<String> inviteListener = new Response.Listener<String>()
	{
		@Override
		public void onResponse(final String messageBody)
		{
			// An empty or null body is reported as 2 without attempting to parse it.
			if (TextUtils.isEmpty(messageBody))
			{
				EventBus.getDefault().post(new IndexHolder(2));
				return;
			}
			if (Logger.enabled)
			{
				Logger.info(this.getClass().getName(), messageBody);
			}
			AppUserInviteResponse inviteResponse;
			try
			{
				// Gson reports malformed JSON with a RuntimeException subclass, which the catch
				// below turns into 2.
				inviteResponse = gson.fromJson(messageBody, AppUserInviteResponse.class);
			}
			catch (RuntimeException err)
			{
				EventBus.getDefault().post(new IndexHolder(2));
				return;
			}
			// Only a status code of exactly 200 is accepted; any other code, or a missing status,
			// posts 2.
			if (inviteResponse == null || inviteResponse.getStatus() == null
					|| inviteResponse.getStatus().getCode() != 200)
			{
				EventBus.getDefault().post(new IndexHolder(2));
				return;
			}
			/*-----------------------------------------------------------------------------------------
			 * Get appUsers from response and save it to settings store
			 ----------------------------------------------------------------------------------------*/
			final List< AppUser > appUsers = inviteResponse.getData();
			if (appUsers != null && appUsers.size() > 0)
			{
				// IndexHolder(1) is posted after this loop even if saving some users failed, since
				// each failure is only logged.
				for (final AppUser user : appUsers)
				{
					final String JSON_KEY = "newAppUserAdded";
					final String JSON_ATTR_ZF_APP_USER_ID = "zfAppUserId";
					final String JSON_ATTR_ACCOUNT_ID = "accountId";
					JSONArray usersAddedJSONArray = null;
					// The stored array is re-read for every user, so each iteration sees the
					// entries written by the one before it.
					String usersAdded = settings.getValue(JSON_KEY);
					try
					{
						/*-----------------------------------------------------------------------------------------
						 * Json array
						 ----------------------------------------------------------------------------------------*/
						if (TextUtils.isEmpty(usersAdded))
						{
							usersAddedJSONArray = new JSONArray();
						}
						else
						{
							usersAddedJSONArray = new JSONArray(usersAdded);
						}
						if (usersAddedJSONArray.length() > 0)
						{
							boolean found = false;
							// Matching is case-insensitive on zfAppUserId. For example, stored
							// [{"zfAppUserId":"7","accountId":"3"}] with response users 7 and 8
							// leaves 7 unchanged and appends 8, so two entries are saved.
							for (int i = 0; i < usersAddedJSONArray.length(); i++)
							{
								final JSONObject tmpJson = usersAddedJSONArray.getJSONObject(i);
								// getString throws if a stored entry lacks zfAppUserId; the catch
								// below logs the error and moves on to the next user.
								final String zfAppUserId = tmpJson.getString(JSON_ATTR_ZF_APP_USER_ID);
								if (zfAppUserId.equalsIgnoreCase(user.getZfAppUserId()))
								{
									found = true;
								}
							}
							if (!found)
							{
								JSONObject tmpJson = new JSONObject();
								tmpJson.put(JSON_ATTR_ZF_APP_USER_ID, user.getZfAppUserId());
								tmpJson.put(JSON_ATTR_ACCOUNT_ID, user.getAccountId());
								usersAddedJSONArray.put(tmpJson);
							}
						}
						else
						{
							JSONObject tmpJson = new JSONObject();
							tmpJson.put(JSON_ATTR_ZF_APP_USER_ID, user.getZfAppUserId());
							tmpJson.put(JSON_ATTR_ACCOUNT_ID, user.getAccountId());
							usersAddedJSONArray.put(tmpJson);
						}
						// The array is written back even when nothing was appended.
						settings.putValue(JSON_KEY, usersAddedJSONArray.toString());
					}
					catch(Exception err)
					{
						Logger.error(this.getClass().getName(), "Error to save appUser");
					}
				}
				/*-----------------------------------------------------------------------------------------
				 * Notify success
				 ----------------------------------------------------------------------------------------*/
				EventBus.getDefault().post(new IndexHolder(1));
			}
			else
			{
				EventBus.getDefault().post(new IndexHolder(2));
			}
		}
	};

	
	private Response.ErrorListener errorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError responseBody)
		{
			// Any Volley error is reported as 2 without inspecting it.
			EventBus.getDefault().post(new IndexHolder(2));
		}
	};
}
