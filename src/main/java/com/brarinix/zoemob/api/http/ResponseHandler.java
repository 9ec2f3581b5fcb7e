/*
 * Base for callbacks that read a JSON reply carrying status with code and message, data, and
 * token. The sender injects the context and the raw body, then calls run, which stores any newer
 * token and dispatches to onSuccess, onAuthError or onCommandError. Each error path ends in
 * onFailure with a numeric code (3 auth, 5 command, 6 connection, 7 parse) and by default goes on
 * to the empty onError. Subclasses override whichever level they need.
 */
package com.brarinix.zoemob.api.http;

import android.content.Context;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONObject;

public abstract class ResponseHandler implements Runnable {
	protected Context context;
	protected String responseBody;
	/**
	 * Null until setContext runs, and run reads and writes the token through it.
	 */
	protected SettingsStore preferences;

	public final void setContext(Context originContext) {
	
		context = originContext;
		preferences = SettingsFactory.create(context);
	}

	public final void setResponseBody(String body) {
	
		responseBody = body;
	}

	public void onAuthError() {
	
		onFailure(3);
	}

	/**
	 * The code is dropped here, so a subclass must override this method to tell failure kinds
	 * apart.
	 */
	public void onFailure(int code) {
	
		onError();
	}

	public void onConnectionError() {
	
		onFailure(6);
	}

	public void onError() {
	
	}

	public void onCommandError() {
	
		onFailure(5);
	}

	public void onSuccess() {
	
	}

	public final JSONObject parseJson() {
	
		// A null body gives null. An unparseable body reports code 7 and gives an empty object, so
		// any key lookup on it finds nothing.
		if (responseBody == null) {
			return null;
		}
		
		// Each call parses responseBody again, so run, getDataObject and getStatusCode each parse
		// it separately.
		JSONObject response = new JSONObject();
		
		try {
			response = new JSONObject(responseBody);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "Could not convert the response string to JSON object");
			onFailure(7);
		}
		
		return response;
	}

	protected final JSONObject getDataObject() {
	
		try {
			JSONObject response = parseJson();
			
			// With a null body, the has call throws and the catch reports code 7. With an
			// unparseable body, parseJson has already reported 7, and this returns null because
			// the empty object has no data key.
			if (!response.has("data")) {
				return null;
			}
			
			return response.getJSONObject("data");
		}
		
		catch (Exception e) {
			Logger.error(getClass().getName(), "Error reading data field: " + e.getMessage());
			onFailure(7);
		}
		
		catch (StackOverflowError e) {
			// Deeply nested JSON can overflow the stack while parsing. That error is not an
			// Exception, so it needs its own clause to report code 7.
			Logger.error(getClass().getName(), "StackOverflowError reading data field: " + e.getMessage());
			onFailure(7);
		}
		
		return null;
	}

	public final int getStatusCode() {
	
		try {
			JSONObject response = parseJson();
			
			// -1 comes back for a missing status object, a missing code or any parse problem, so
			// it looks the same as a code of -1 sent by the server.
			if (!response.has("status")) {
				return -1;
			}
			
			if (!response.getJSONObject("status").has("code")) {
				return -1;
			}
			
			return response.getJSONObject("status").getInt("code");
		}
		
		catch (Exception e) {
			Logger.error(getClass().getName(), "getStatusCode() ERROR: " + e.getMessage());
		}
		
		return -1;
	}

	private String getStatusMessage() {
	
		try {
			JSONObject response = parseJson();
			
			if (!response.has("status")) {
				return null;
			}
			
			if (!response.getJSONObject("status").has("message")) {
				return null;
			}
			
			return response.getJSONObject("status").getString("message");
		}
		
		catch (Exception e) {
			Logger.error(getClass().getName(), "getStatusMessage() ERROR: " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * First stores a newer token, then dispatches on the status code. 200 calls onSuccess, 401 or
	 * 421 calls onAuthError, and anything else, including a missing status, calls onCommandError.
	 */
	public void run() {
		
		boolean success = false;
		JSONObject response = parseJson();
		
		try {
			
			if (response.has("token")) {

				// Both key and timestamp must be present. For example, a stored httpTokenTime of
				// 100 is replaced by an incoming timestamp of 100 but kept when the incoming one
				// is 99.
				if (!response.getJSONObject("token").has("key") || !response.getJSONObject("token").has("timestamp")) {
					Logger.error(getClass().getName(), "Invalid token format");
				} else {
					String newToken = response.getJSONObject("token").getString("key");
					int timestamp = response.getJSONObject("token").getInt("timestamp");
					String timestampString = preferences.getValue("httpTokenTime");
					int lastTimestamp = 0;
					
					if (timestampString != null) {
						// A non-numeric stored time makes Integer.valueOf throw; the catch logs it
						// and no token is saved.
						lastTimestamp = Integer.valueOf(timestampString);
					}
					
					// only a token at least as recent as the stored one replaces it
					if (timestamp >= lastTimestamp) {
						Logger.debug(getClass().getName(), "Saving new token");
						preferences.putValue("httpToken", newToken);
						preferences.putValue("httpTokenTime", String.valueOf(timestamp));
					}
				}
			}
		}
		
		catch (Exception e) {
			Logger.error(getClass().getName(), "Error trying to get token ERROR:" + e.getMessage());
		}
		
		JSONObject status = response.optJSONObject("status");
		// optInt with default -1 maps a missing status or a non-numeric code to -1, which ends in
		// onCommandError.
		int statusCode = status != null ? status.optInt("code", -1) : -1;
		
		if (statusCode != -1 && statusCode == 200) {
			success = true;
		}
		
		if (success) {
			onSuccess();
		} else if (statusCode == 401 || statusCode == 421) {
			Logger.error(getClass().getName(), "Authentication error");
			onAuthError();
		} else {
			onCommandError();
			Logger.error(getClass().getName(), "Command error: " + (status != null ? status.optString("message", null) : null));
		}
	}
}
