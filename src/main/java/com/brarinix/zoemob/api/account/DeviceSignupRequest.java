/*
 * Signs the device up with a backend service and reports the result to an optional Android Handler
 * through Message.what codes. The constructor fills the shared params map with a device identifier
 * plus locale, build and timezone fields. setUid, setPhoneLineNumber, setGoogleAccountEmail and
 * putParam add more entries and must run before sendSignup, which posts every entry to the URL
 * stored under zfDeviceSignupURL. SignupCallback handles the response: on success it checks the
 * account's company service against the app package, stores deviceId, deviceKey and cTime, saves
 * the account, registers the device and sends what=1. Its failure codes are 2 for errors, 3 for
 * auth errors, 4 when the account is not activated, and 5 for status 301 or a company of the wrong
 * service.
 */
package com.brarinix.zoemob.api.account;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarinix.zoemob.api.db.Device;
import com.brarinix.zoemob.api.device.DeviceStore;
import com.brarinix.zoemob.api.device.DeviceStoreFactory;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSignupRequest
{
	private static int maxRetries;
	
	private SettingsStore settings;

	private Context context;

	/**
	 * Shared by the constructor, the setters, sendSignup (which sends every entry) and
	 * SignupCallback.onSuccess (which reads uid and phoneGoogleAccountEmail back out).
	 */
	Map<String, String> params;

	/**
	 * May be null; every send in this class checks it first, so with no handler no message is
	 * sent.
	 */
	private final Handler handler;

	// Set max retries;
	static
	{
		maxRetries = 2;
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param context
	 * @param handler
	 */
	public DeviceSignupRequest(final Context context, Handler handler)
	{
		this.context = context;
		this.settings = SettingsFactory.create(this.context);
		this.handler  = handler;
		this.params = new HashMap<String, String>();

		// ANDROID_ID is used, falling back to Build.SERIAL. An exception leaves "", and only a
		// null is replaced by a UUID.
		String imei = "";
		try
		{
			// Try to get the current phone serial
			imei = Settings.Secure.getString(this.context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(imei))
			{
				imei = Build.SERIAL;
			}
		}
		catch (Exception err)
		{
			Logger.error(this.getClass().getName(), "Error to load device serial");
			imei = "";
		}
		if (imei == null) imei = UUID.randomUUID().toString();
		// Add the data to the params map...
		params.put("imei", imei);
		
		final Configuration configuration = context.getResources().getConfiguration();
		params.put("sysCountry", configuration.locale.getCountry());
		params.put("sysPropLocale", configuration.locale.getLanguage());
		params.put("sysPropPlatform", Build.DISPLAY);
		params.put("sysManufacter", Build.MANUFACTURER);
		params.put("sysModel", Build.MODEL);
		params.put("sysBrand", Build.BRAND);
		params.put("sysProduct", Build.PRODUCT);
		params.put("sysDesignDevice", Build.DEVICE);
		final TimeZone tz = TimeZone.getDefault();	
		params.put("sysTimezone", tz.getID());
	}

	/**
	 * An inner class so it can reach the outer handler, context and params; preferences,
	 * responseBody and the status and data accessors are inherited.
	 */
	private final class SignupCallback extends ResponseHandler
	{
		@Override
		public void onError()
		{
			// The base handling runs first, then what=2 is sent. onSuccess calls this method for
			// its own failures, so those failures also reach the handler as 2.
			super.onError();
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
			
		@Override
		public void onCommandError()
		{
			/*
			 * Check if account is not activated.
			 */
			if (this.getStatusCode() == 426)
			{
				try
				{
					JSONObject data = getDataObject();

					if (!data.has("activation"))
					{
						Logger.error(this.getClass().getName(),
								"Could not read activation info from signIn response (activation)");
						super.onCommandError();
						return;
					}
					JSONObject activation = data.getJSONObject("activation");
					if (activation == null)
					{
						Logger.error(this.getClass().getName(),
								"Could not read activation info from signIn response (activation)");
						super.onCommandError();
						return;
					}
					if (!activation.has("activationId"))
					{
						Logger.error(this.getClass().getName(),
								"Could not read activation info from signIn response (activationId)");
						super.onCommandError();
						return;
					}
					this.preferences.putValue("tempServerActivationId", activation.getString("activationId"));
					
					// Send not activated message
					if (handler != null)
					{
						Message msg = handler.obtainMessage();
						msg.what = 4;
						handler.sendMessage(msg);
					}
					return;
				}
				catch (Exception err2)
				{
					Logger.error(this.getClass().getName(),
							"Could not read activation info from signIn response");
					super.onCommandError();
					return;
				}
			}
			else if(this.getStatusCode() == 301)
			{
				// Status 301 sends what=5, the same code onSuccess uses for an account without a
				// company of this app's service.
				if (handler != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = 5;
					handler.sendMessage(msg);
					return;
				}
			}
			else
			{
				super.onCommandError();
			}
		}
		
		@Override
		public void onAuthError()
		{
			// Sends what=3 and logs the response body; the base onAuthError is not called.
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				msg.what = 3;
				handler.sendMessage(msg);
			}
			
			Logger.error(this.getClass().getName(), "Error received: " + this.responseBody);
		}
		
		@Override
		public void onSuccess()
		{
			super.onSuccess();
			JSONObject data = getDataObject();
			Logger.debug(this.getClass().getName(), getDataObject().toString());
			/**
			 * The same code serves the lifecare and workforce packages, so check
			 * that the account has a company of this package's service.
			 */
			boolean isRightPackage = false;
			boolean isLifecare     = false;
			final String _package = context.getPackageName();
			if (_package.equalsIgnoreCase("com.zlifecare"))
			{
				isLifecare = true;
			}
			// The service check runs only when data has ZfCompanies; without that key, signup
			// continues. A company counts only if it has a zfServiceId key and a zfService whose
			// code matches case-insensitively: lifecare for com.zlifecare, workforce for any other
			// package. For example, under com.zlifecare a single company with code "workforce"
			// leaves isRightPackage false, so what=5 is sent and nothing is saved.
			if (data.has("ZfCompanies"))
			{
				try
				{
					JSONArray companies = data.getJSONArray("ZfCompanies");
					String zfServiceCode = "";
					JSONObject zfService = null;
					JSONObject company = null;
					for (int i = 0; i < companies.length(); i++)
					{
						company = companies.getJSONObject(i);
						if (company.has("zfServiceId"))
						{
							// Parse zfservices info
							zfService = company.optJSONObject("zfService");
							if (zfService != null && zfService.has("code"))
							{
								zfServiceCode = zfService.getString("code");
								if (!isLifecare)
								{
									if (zfServiceCode.equalsIgnoreCase("workforce"))
									{
										isRightPackage = true;
										break;
									}
								}
								else
								{
									if (zfServiceCode.equalsIgnoreCase("lifecare"))
									{
										isRightPackage = true;
										break;
									}
								}
							}
						}
					}
					if (!isRightPackage)
					{
						if (handler != null)
						{
							Message msg = handler.obtainMessage();
							msg.what = 5;
							handler.sendMessage(msg);
						}
						return;
					}
				}
				catch (Exception err)
				{
					Logger.error(this.getClass().getName(), "Error to check zfServiceId");
					// A JSON error during the service check is treated as a general error and
					// reaches the handler as 2.
					this.onError();
					return;
				}
			}

			// Check to register assigned deviceId and deviceKey;
			if (!data.has("deviceId"))
			{
				String e = "Missing deviceId: " + this.responseBody;
				Logger.error(this.getClass().getName(), e);
				this.onError();
				return;
			}
			if (!data.has("deviceKey"))
			{
				String e = "Missing deviceKey: " + this.responseBody;
				Logger.error(this.getClass().getName(), e);
				this.onError();
				return;
			}
	
			String deviceId = "";
			try
			{
				// has() alone is not enough, because a key can be present with a JSON null value.
				if (data.isNull("deviceId"))
				{
					String e = "deviceId == null ";
					Logger.error(this.getClass().getName(), e);
					this.onError();
					return;
				}

				deviceId = data.getString("deviceId");
				preferences.putValue("deviceId", deviceId);
			}
			catch (Exception err)
			{
				String e = "Error saving deviceId: " + err.getMessage();
				Logger.error(this.getClass().getName(), e);
				this.onError();
				return;
			}
			
			// deviceId is already saved at this point, so a response without a usable deviceKey
			// still leaves the new deviceId in preferences.
			String deviceKey = "";
			try
			{
				if (data.isNull("deviceKey"))
				{
					String e = "deviceKey == null ";
					Logger.error(this.getClass().getName(), e);
					this.onError();
					return;
				}
				deviceKey = data.getString("deviceKey");
				preferences.putValue("deviceKey", deviceKey);
			}
			catch (Exception err)
			{
				String e = "Error saving deviceKey: " + err.getMessage();
				Logger.error(this.getClass().getName(), e);
				this.onError();
				return;
			}
	
			// The current time is converted from milliseconds to seconds and stored as a string.
			preferences.putValue("cTime", "" + CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
			// These come from params set through setUid and setGoogleAccountEmail. If they were
			// never set, get returns null.
			preferences.putValue("deviceEmail", DeviceSignupRequest.this.params.get("phoneGoogleAccountEmail"));
			preferences.putValue("deviceUID", DeviceSignupRequest.this.params.get("uid"));
			AccountParser.saveAccountFromJson(data, context);
			
			// Register device into server...
			DeviceStore deviceStore = DeviceStoreFactory.create(context);
			// This runs only after the account is saved. registerDevice and sendC2dmId run in this
			// callback, then getAll confirms that a local Device row exists.
			deviceStore.registerDevice();
			deviceStore.sendC2dmId();
	
			/*
			 * Check if device was registered into local database
			 */
			List<Device> allDevices = deviceStore.getAll();
			// A null or empty device list goes through this class's onCommandError. Unless the
			// status code is 426 or 301, that reaches the base handling and what=1 is never sent.
			if (allDevices == null)
			{
				this.onCommandError();
				return;
			}
			if (allDevices.size() == 0)
			{
				this.onCommandError();
				return;
			}
			// send registration ok message...
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
		
	}

	/**
	 * Register the current device to backend server
	 */
	public void sendSignup(final String cmd, final boolean async)
	{
		try
		{
			// Unlike the invite and company requests, no default URL is written here; the stored
			// value is used as it is.
			String registerURL = settings.getValue("zfDeviceSignupURL");
			RequestSender request = HttpRequesterFactory.create(context, registerURL);
			request.setHandler(new SignupCallback());
			request.addParam("cmd", cmd);

			for (String param : params.keySet())
			{
				request.addParam(param, params.get(param));
				// Every param, including the device identifier and the account email, is logged
				// under the invites-params tag.
				Logger.info("invites-params", "key: " + param + " - value: " + params.get(param));
			}
			Logger.info("invites", request.describeParams());
			
			/*-----------------------------------------------------------------------------------------
			 * Send with a longer timeout
			 ----------------------------------------------------------------------------------------*/
			request.sendWithTimeout(240000);
		}
		catch (Exception err)
		{
			// Exceptions are logged and reported to the handler as an error.
			Logger.error(this.getClass().getName(), "-> register() ERROR: " + err.getMessage() + " - class: "+err.getClass().getName());
			if (handler != null)
			{
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}

	/*---------------------------------------------------------------------------------------------
	 * Public Methods
	 ---------------------------------------------------------------------------------------------
	 */
	/**
	 * Set current user UID
	 * 
	 * @param uid
	 */
	public void setUid(final String uid)
	{
		this.params.put("uid", uid);
	}

	/**
	 * Set current user Phone Line Number
	 * 
	 * @param phoneLineNumber
	 */
	public void setPhoneLineNumber(String phoneLineNumber)
	{
		this.params.put("phoneLineNumber", phoneLineNumber);
	}

	/**
	 * Adds specified param to http post request
	 * 
	 * @param key
	 * @param value
	 */
	public void putParam(String key, String value)
	{
		// Any key can be overwritten here, including imei, uid or the device fields set by the
		// constructor.
		this.params.put(key, value);
	}

	/**
	 * Set current added google account
	 * 
	 * @param googleAccountEmail
	 */
	public void setGoogleAccountEmail(String googleAccountEmail)
	{
		this.params.put("phoneGoogleAccountEmail", googleAccountEmail);
	}
	
}
