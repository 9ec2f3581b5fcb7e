/*
 * Keeps the current device record and the list of other devices in step with a server endpoint
 * read from settings. sync posts the current device first and then fetches the device list; each
 * request uses sendAsync when enabled is set and send otherwise. The post builds a payload keyed
 * by device id that holds the device properties plus OS, permission and battery-optimization info.
 * DevicePostCallback saves the device and updates the last-sync timestamp only on success. The
 * fetch callback empties the device table, stores the returned devices and starts one thread per
 * avatar that downloads the image and caches it as a plain PNG and a rounded PNG.
 */
package com.brarinix.zoemob.api.sync2;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.brarinix.zoemob.api.account.AccountParser;
import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Device;
import com.brarinix.zoemob.api.db.DeviceDao;
import com.brarinix.zoemob.api.device.DeviceStore;
import com.brarinix.zoemob.api.device.DeviceStoreFactory;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.http.HttpRequesterFactory;
import com.brarinix.zoemob.api.http.RequestSender;
import com.brarinix.zoemob.api.http.ResponseHandler;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSync extends BaseSync {
	
	/**
	 * Built in the constructor; DevicePostCallback saves to it and commitGet writes fetched
	 * devices into it, so both callbacks depend on it being set.
	 */
	DeviceStore deviceStore = null;
	/**
	 * Set by each postDevice call and read by DevicePostCallback, so a success always saves the
	 * device from the most recent post.
	 */
	private Device device = null;
	private Bitmap avatarBitmap = null;

	DeviceSync(Context context) {
		super(context);
		deviceStore = DeviceStoreFactory.create(context);
		// Key passed to updateTimestamp after a successful post.
		lastSyncKey = "devicesLastSyncTime";
	}
	

	@Override
	public void sync() {
		Logger.info(this.getClass().getName(), "Starting sync...");
		// Runs a regular post rather than an uninstall post, before the fetch is issued.
		postDevices(false);
		fetchDevices();
	}	
	public final void fetchDevices() {
		try {
			RequestSender requestSender = HttpRequesterFactory.create(context, settings.getValue("devicesURL"));
			requestSender.setHandler(new DeviceGetCallback());
			requestSender.addParam("cmd", "GET");
            // enabled comes from BaseSync and selects sendAsync; otherwise send is used.
            if(enabled){
                requestSender.sendAsync();
            }
            else{
                requestSender.send();
            }
		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "get() ERROR: " + e.getMessage());
		}
	}
	
	public final void postDevices(boolean isUnInstall) {
		// Creates a new store instance here instead of using the deviceStore field; a null current
		// device is logged and dropped by postDevice.
		Device c2dm = DeviceStoreFactory.create(context).getCurrent();
		Logger.info(this.getClass().getName(), "post(" + (c2dm == null ? null : c2dm.getDeviceId()) + ", " + isUnInstall + ") calling post for c2dm... ");
		postDevice(c2dm, isUnInstall);
	}
	
	private void postDevice(Device c2dm, boolean isUnInstall) {

		if (c2dm == null) {
			Logger.error(this.getClass().getName(), "post(null) ERROR: device == null");
			return;
		}
		// Stored before validation so that DevicePostCallback saves this same object, including
		// the config property set below.
		device = c2dm;

		try {
			if (c2dm.getDeviceId() == null) {
				Logger.error(this.getClass().getName(), "post(" + c2dm.getDeviceId() + ") ERROR: deviceId == null");
				return;
			}

			// Missing properties are only logged, and the post goes on.
			if (c2dm.getJsonData() == null) {
				Logger.error(this.getClass().getName(), "post(" + c2dm.getDeviceId() + ") ERROR: empty properties");
			}


			JSONObject json = new JSONObject();
			// On an uninstall post, json holds only this token (when non-empty) plus the fields
			// added further down.
			String pushToken = settings.getValue("gcmRegisterId");
			if (! TextUtils.isEmpty(pushToken)) {
				Logger.info(this.getClass().getName(), "post(" + c2dm.getDeviceId() + ", " + isUnInstall + ") adding pushToken = " + pushToken);
				json.put("pushToken", pushToken);
			}

			String pkg  = context.getPackageName();
			String pushTokeName = "familyPushToken";
			if (pkg.equalsIgnoreCase("com.renriro")) {
				pushTokeName = "workforcePushToken";
			} else if (pkg.equalsIgnoreCase("com.zlifecare")) {
				pushTokeName = "lifecarePushToken";
			}
			// The token is recorded under a package-specific key even when empty. For example,
			// com.renriro uses workforcePushToken and unknown packages use familyPushToken. It
			// reaches the store only through deviceStore.save after a successful post.
			device.setConfigProperty(pushTokeName, pushToken);

			JSONObject payload = new JSONObject();
			// a regular post sends the stored device properties instead of the token-only object
			if (!isUnInstall) {
				json = c2dm.getJsonData();
			}

			String advertisingId = settings.getValue("advertisingId");
			if (! TextUtils.isEmpty(advertisingId)) {
				Logger.info(this.getClass().getName(), "post(" + c2dm.getDeviceId() + ") adding advertisingId = " + advertisingId);
				json.put("advertisingId", advertisingId);
			}

			boolean permCamera = PermissionUtils.hasPermission(context, Manifest.permission.CAMERA);
			boolean permLocation = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean permMicrophone = PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO);
			boolean permStorage = PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);


			// Stays false below API 23 (M), where PowerManager.isIgnoringBatteryOptimizations does
			// not exist.
			boolean isIgnoringBatteryOpt = false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				String name = Context.POWER_SERVICE;
				PowerManager pm = (PowerManager) context.getSystemService(name);
				isIgnoringBatteryOpt = pm.isIgnoringBatteryOptimizations(pkg);
			}

			// Nested under deviceInfo in the device's JSON, so every post carries the OS version
			// fields, the four permission flags and the battery-optimization state.
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("osVersion", Build.VERSION.SDK_INT );
			deviceInfo.put("osCodename", Build.VERSION.CODENAME );
			deviceInfo.put("osIncremental", Build.VERSION.INCREMENTAL );
			deviceInfo.put("osRelease", Build.VERSION.RELEASE );

			deviceInfo.put("permCamera", permCamera );
			deviceInfo.put("permLocation", permLocation );
			deviceInfo.put("permMicrophone", permMicrophone );
			deviceInfo.put("permStorage", permStorage );

			deviceInfo.put("batteryOptimization", isIgnoringBatteryOpt );

			json.put("deviceInfo", deviceInfo );


			// The payload maps the device id to its JSON, e.g. {"abc": {..., "deviceInfo":
			// {...}}}, and is sent as the data parameter of a cmd=POST request.
			payload.put(c2dm.getDeviceId(), json);


			RequestSender requestSender = HttpRequesterFactory.create(context, settings.getValue("devicesURL"));
			requestSender.setHandler(new DevicePostCallback());
			requestSender.addParam("cmd", "POST");
			requestSender.addParam("data", payload.toString());
            if(enabled){
                requestSender.sendAsync();
            }
            else{
                requestSender.send();
            }
		} catch (Exception e) {
			// Any exception while building or sending the payload ends the post here with a log
			// line, and the device is not saved.
			Logger.error(this.getClass().getName(), "post(" + c2dm.getDeviceId() + ") ERROR: " + e.getMessage());
		}
	}
	
	/**
	 * Handles the cmd=GET response: success stores the returned devices and, if present, the
	 * account, then sends dispatcher message 1; an error sends message 2.
	 */
	private final class DeviceGetCallback extends ResponseHandler {

		@Override
		public final void onError() {
			super.onError();
			Logger.error(this.getClass().getName(), "Error received: " + responseBody);
			SyncDispatcher.sendMessage(2);
		}

		@Override
		public final void onSuccess() {
			super.onSuccess();
			JSONObject object  = getDataObject();
			// Without a devices key nothing is stored, but message 1 is still sent.
			if(object.has("devices")){
				try {
					commitGet(object.getJSONObject("devices"));
					// The account is saved only after commitGet returns, and a JSONException from
					// either call is caught here and skips what remains.
					if(object.has("account")){
						AccountParser.saveAccountFromJson(object.getJSONObject("account"), context);
					}
				} catch (JSONException e) {
					Logger.error(this.getClass().getName(), "onSuccess() ERROR: " + e.getMessage());
				}
			}
			SyncDispatcher.sendMessage(1);
		}		
	}
	
	/**
	 * Handles the cmd=POST response: success saves the posted device and updates the timestamp
	 * under lastSyncKey; an error sends message 4 and changes nothing.
	 */
	private final class DevicePostCallback extends ResponseHandler {

		@Override
		public final void onError() {
			super.onError();
			Logger.error(this.getClass().getName(), "Error received: " + responseBody);
			SyncDispatcher.sendMessage(4);
		}

		@Override
		public final void onSuccess() {			
			super.onSuccess();
			deviceStore.save(device);
			Logger.info(this.getClass().getName(), "Response received: " + responseBody);
			SyncDispatcher.sendMessage(3);
			updateTimestamp(lastSyncKey);
		}		
	}

	/**
	 * Counts a file as present only if it opens and decodes as a bitmap, so a file that exists but
	 * does not decode gives false; a missing file gives false through FileNotFoundException.
	 */
	private boolean hasAvatarOnDisk(String name) {
		boolean result = false;
		try {
			InputStream in = context.openFileInput(name);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null)  {
					Logger.info(this.getClass().getName(), "hasAvatarOnDisk(" + name + ") Bitmap found");
					result = true;
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(this.getClass().getName(), "hasAvatarOnDisk(" + name + ") close ERROR: " + e.getMessage());
				}
			}
		} catch (FileNotFoundException e) {
			result = false;
			Logger.info(this.getClass().getName(), "hasAvatarOnDisk(" + name + ") Bitmap NOT found");			
		}
		return result;
	}	
	
	/**
	 * Returns a downloaded bitmap, or null when an argument or imagesURL is missing, when both
	 * cached files already decode, on a non-200 status, or on an exception, so callers skip saving
	 * in every null case.
	 */
	private Bitmap downloadAvatar(String avatarId, String avatarDeviceId) {
    	
    	Bitmap bitmap = null;
    	if (avatarId == null) {
			Logger.error(this.getClass().getName(), "downloadAvatarImage(" + avatarId + ") avatarId == null: " + context.getClass().getName());
			return bitmap;
		}
    	if (avatarDeviceId == null) {
			Logger.error(this.getClass().getName(), "downloadAvatarImage(" + avatarDeviceId + ") deviceId == null: " + context.getClass().getName());
			return bitmap;
		}
    	// The download is skipped only when both the plain file and the _rounded file decode; if
    	// either one is missing, the image is fetched again.
    	if ((hasAvatarOnDisk(avatarId)) && (hasAvatarOnDisk(avatarId + "_rounded"))) {
			Logger.debug(this.getClass().getName(), "downloadAvatarImage(" + avatarId + ") avatar found on disk, exiting: " + context.getClass().getName());
			return bitmap;
    	}
    	
		String avatarURL = settings.getValue("imagesURL");
    	if (avatarURL == null) {
			Logger.error(this.getClass().getName(), "downloadAvatarImage(" + avatarId + ") avatarURL == null: " + context.getClass().getName());
			return bitmap;    		
    	}
    	
    	try {
			RequestSender requestSender = HttpRequesterFactory.create(context, avatarURL);
			requestSender.addParam("cmd", "GET");
			requestSender.addParam("avatarId", avatarId);
			requestSender.addParam("avatarDeviceId", avatarDeviceId);
			requestSender.cancel();
			// Uses send so that getResponse can be read right after it; commitGet calls this
			// method from its own worker thread.
			requestSender.send();
			HttpResponse response = requestSender.getResponse();

			Logger.info(this.getClass().getName(), "getAvatarImage(" + avatarId + ") Staring download");
			int statusCode = response.getStatusLine().getStatusCode();
			
			switch(statusCode) {
				case HttpStatus.SC_OK:

					InputStream responseStream = null;
					HttpEntity responseEntity = response.getEntity();
					if(responseEntity==null) {
						return null;
					}
					try {

						responseStream = responseEntity.getContent();

						bitmap = BitmapFactory.decodeStream(responseStream);				
										
				    }
				    catch (Exception e) {
						Logger.error(this.getClass().getName(), "getAvatarImage(" + avatarId + ") ERROR: " + e.getMessage());
				    }
				    finally {
				        // Releases the entity whether or not decoding succeeded.
				        responseEntity.consumeContent();
				    }
				    if (responseStream != null)  {
				    	responseStream.close();
				    }				    
					break;
				// For any status other than 200, the code is logged and the bitmap stays null.
				default:
					Logger.debug(this.getClass().getName(), "getAvatarImage(" + avatarId + ") Status Code: " + statusCode);
			} 			
    	}
    	catch (Exception e) {
			Logger.error(this.getClass().getName(), "getAvatarImage(" + avatarId + ") ERROR: " + e.getMessage());    		
			return null;
	    } 		
    	return bitmap;
    }
	
    /**
     * Writes a PNG into app-private storage. The rounded variant goes under filename + "_rounded",
     * the name hasAvatarOnDisk checks: avatarId "a1" gives "a1" and "a1_rounded". PNG is
     * lossless, so the quality argument is ignored.
     */
    private void saveImageOnDisk(Bitmap bitmap, String filename, boolean isRoundedImage) {
		if (bitmap == null) {
			Logger.error(this.getClass().getName(), "saveImageOnDisk() bitmap == null");
			return;
		}
		if (filename == null) {
			Logger.error(this.getClass().getName(), "saveImageOnDisk() avatarId == null");
			return;
		}
		
		Logger.info(this.getClass().getName(), "saveImageOnDisk(" + filename + ") Saving on disk");
		try {

			Bitmap  bitmap2 = bitmap;
			String filename2 = filename;
			if (isRoundedImage) {
				filename2 = filename+ "_rounded";
				bitmap2 = CommonUtils.getRoundedBitmap(bitmap, 100);
			}
			// try-with-resources closes the stream even if compress or flush throws, and the outer
			// catch then logs the error.
			try (FileOutputStream fos = context.openFileOutput(filename2, Context.MODE_PRIVATE)) {
				bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fos);
				Logger.debug(this.getClass().getName(), "saveImageOnDisk(" + filename + ") saved : " + context.getClass().getName());
				
				fos.flush();
			}
			
			if (deviceStore != null)  {
				deviceStore.flush();
			}

		} catch (Exception e) {
			Logger.error(this.getClass().getName(), "saveImageOnDisk(" + filename + ") ERROR: " + e.getMessage());
		}
	}
	
	/**
	 * Replaces the local device table with the server's map of device id to device JSON: the table
	 * is emptied first, entries not marked with status i are saved through deviceStore, and the
	 * store is flushed once if at least one entry was saved.
	 */
	private void commitGet(JSONObject object) {
		Iterator<String> iterator = object.keys();
		int myCount = 0;
		DeviceDao dao = null;
		try {
			dao = DaoFactory.getDeviceDao(context);
		} catch (Exception e) {           
            Logger.error(this.getClass().getName(), "commitGet() ERROR: " + e.getMessage());
		}
		// If the DAO cannot be obtained, nothing is deleted, but the loop below still runs.
		if (dao != null) {
			dao.open();
			dao.deleteAll();
	    }
		ArrayList<String> deviceIdList = new ArrayList<String>();
		while (iterator.hasNext()) {
			String deviceId = iterator.next();
			if (deviceIdList.contains(deviceId)) {
				return;
			}
			try {
				JSONObject device = object.getJSONObject(deviceId);
				// The avatar download starts before the status check, so it also runs for devices
				// that are later skipped with status i.
				if (device.has("avatarId")) {
					final String avatarId = device.getString("avatarId");
					final String avatarDeviceId = deviceId;


					// Each avatar gets its own thread because downloadAvatar uses a blocking send;
					// a successful download writes both files and sends message 1 again.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Gives this worker thread a Looper, for any code run inside it that
							// expects one on the current thread.
							Looper.prepare();
							Bitmap bitmap = downloadAvatar(avatarId, avatarDeviceId);
							if (bitmap != null) {
								saveImageOnDisk(bitmap, avatarId, false);
								saveImageOnDisk(bitmap, avatarId, true);
								SyncDispatcher.sendMessage(1);
							}
						}
					});

					thread.start();
				}

				// check code
				if (device.has("status")) {
					String code = device.getString("status");
					if (code != null) {
						if (code.equalsIgnoreCase("w")) {
							// status "w" needs no handling here
						}
					}
				}

				// Devices with status i (in either case) are left out of the store and the count,
				// and continue also keeps their id out of deviceIdList.
				if (device.has("status")) {
					String code = device.getString("status");
					if (code != null) {
						if (code.equalsIgnoreCase("i")) {
							continue;
						}
					}
				}

				deviceIdList.add(deviceId);
				// Example: three entries, one of them marked i, save two devices, so myCount
				// becomes 2 and the store is flushed once.
				deviceStore.saveDeviceInfo(deviceId, device);
				myCount++;
			} catch (Exception e) {
				// A failing entry is logged and skipped, and the loop goes on with the next id.
				Logger.error(this.getClass().getName(), "Error saving device info. DeviceId: " + deviceId + " error: " + e.getMessage());
			}
		}

		if (myCount > 0)  {
			deviceStore.flush();
		}

	}
}
