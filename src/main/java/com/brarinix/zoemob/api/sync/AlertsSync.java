/*
 * Downloads the alert list from the server and mirrors each alert into the fence store.
 * fetchAlerts sends a GET request. The response listener parses the body on a new thread, walks
 * the alerts, and writes deleted or changed records. It then posts dispatcher message 13 if
 * anything was written and records the last sync time. A failed request records the sync time and
 * posts message 14 instead. The constructor sets the sync time key that both listeners later save
 * under.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.zoemob.api.db.Alert2;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.fence.FenceStore;
import com.brarinix.zoemob.api.fence.FenceStoreFactory;
import com.brarinix.zoemob.api.sync.responseObjects.alerts.Alert;
import com.brarinix.zoemob.api.sync.responseObjects.alerts.AlertsResponse;
import com.brarinix.zoemob.api.sync.responseObjects.alerts.Info;
import com.brarinix.zoemob.api.sync.responseObjects.alerts.Parameters;
import com.brarinix.zoemob.api.sync.responseObjects.alerts.Type;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AlertsSync extends SyncBase {

	/**
	 * Used both to parse the reply and to store each alert's full JSON on its record.
	 */
	Gson gson;
	public AlertsSync(Context context) {
		super(context);
		this.lastSyncTimeKey = "alertsLastSyncTime";
		this.gson = new GsonBuilder().create();
	}

	public final void fetchAlerts() {
		// A stored URL wins. When it is absent or empty, the default is saved and used, so later
		// calls read it from settings.
		String url = this.prefs.getValue("alertsV2URL");
		if ((url == null) || (url.length() <= 0)) {
			this.prefs.putValue("alertsV2URL", "https://api.tracking.example/attendants/zfAlertsV2.php");
			url = "https://api.tracking.example/attendants/zfAlertsV2.php";
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", "GET");

		this.sendRequest(url, params, this.responseListener, this.errorListener);
	}

	private Response.Listener<String> responseListener = new Response.Listener() {
		@Override
		public final void onResponse(final Object obj) {
			final String body = ((String)obj);
			// Parsing and store writes run on their own thread rather than on the thread that
			// delivered the response.
			new Thread(new Runnable() {

				@Override
				public final void run() {
					
					// An empty body returns without saving the sync time or posting any message.
					if (TextUtils.isEmpty(body)){
						return;
					}
					
					boolean updateFences = false;
					FenceStore fenceStore = FenceStoreFactory.create(context);
					AlertsResponse response = null;
					// A parse error leaves response null, so the status check below fails and only
					// the sync time is saved.
					try {
						response = gson.fromJson(body, AlertsResponse.class);
					} catch (Exception e) {
						Logger.error(getClass().getSimpleName(), "Error to parse alerts!");
					}
					if ((response != null) && (response.getStatus() != null) && (response.getStatus().getCode() != null)
							&& (response.getStatus().getCode().intValue() == 200)){
						
						List<Alert> alerts = response.getData();
						
						// A 200 reply with no data list still counts as a completed sync.
						if (alerts == null){
							saveLastSyncTime();
							return;
						}
						
						for(Alert alert : alerts){
							
							// Each alert is guarded on its own, so one bad entry, such as a
							// non-numeric foreign id, is logged and the rest still run.
							try {
								
								Alert2 fence = new Alert2();
								String fenceStatus = alert.getStatus();
								String alertId = alert.getAlertId();
								if ((alertId != null) && (!TextUtils.isEmpty(alertId))){
									// Status d comes first: the record found by name is marked d
									// in both type and status and saved, whatever it held before.
									if ((!TextUtils.isEmpty(fenceStatus) && fenceStatus.equalsIgnoreCase("d"))){
										fence = fenceStore.findByName(alertId);
										fence.setAlertId(alertId);
										fence.setType("d");
										fence.setStatus("d");
										fence.setSyncTime(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
										fence.setPropertiesFromString(gson.toJson(alert));
										
										fenceStore.save(fence);
										
										updateFences = true;
										
									}else{
										Info info = alert.getInfo();
										Type type = alert.getAlertType();
										Parameters parameters = alert.getParameters();
										
										//Status
										if ((info != null) && (!TextUtils.isEmpty(info.getStatus()))){
											// The info status, when present, replaces the alert's
											// own status.
											fenceStatus = info.getStatus();
										}
										
										//Type
										String fenceType = "alertIn";
										// Without a type code, the record keeps the alertIn type.
										if ((type != null) && (!TextUtils.isEmpty(type.getCode()))){
											fenceType = type.getCode();
										}
										
										Long fId = null;
										// A foreign id selects the record by id; otherwise the
										// alert id is used as a name to look it up. Long.valueOf
										// throws on non-numeric text, which the per-alert catch
										// absorbs.
										if ((parameters != null) && (!TextUtils.isEmpty(parameters.getForeignId()))){
											fId = Long.valueOf(parameters.getForeignId());
										}
										
										if (fId != null){
											fence = fenceStore.getById(fId.longValue());
										}else{
											fence = fenceStore.getByName(alertId);
										}
										
										// String.valueOf turns a missing stored id into the text
										// null, so the equals checks below can run.
										String fAlertId = String.valueOf(fence.getAlertId());
										
										// A record is rewritten only when it has no status,
										// belongs to another alert id, or holds a status that may
										// be replaced. For overSpeed, only a stored e is kept; for
										// other types, both d and e are kept. Example: same id
										// stored with d, incoming overSpeed is rewritten, incoming
										// alertIn is skipped.
										if (fenceType.equalsIgnoreCase("overSpeed")){
											if (fence.getStatus() == null || !fAlertId.equals(alertId) || !fence.getStatus().equals("e")){
												fence.setAlertId(alertId);
												fence.setType(fenceType);
												fence.setStatus(fenceStatus);
												fence.setSyncTime(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
												fence.setPropertiesFromString(gson.toJson(alert));
												
												fenceStore.save(fence);
												
												updateFences = true;
												
												continue;
											}
										}else{
											if (fence.getStatus() == null || !fAlertId.equals(alertId) || (!fence.getStatus().equals("d") && !fence.getStatus().equals("e"))){
												fence.setAlertId(alertId);
												fence.setType(fenceType);
												fence.setStatus(fenceStatus);
												fence.setSyncTime(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));
												fence.setPropertiesFromString(gson.toJson(alert));
												
												fenceStore.save(fence);
												
												updateFences = true;
												
												continue;
											}
										}
									}
								}
								
							} catch (Exception e) {
								Logger.error(getClass().getSimpleName(), "Error to save alert!");
							}
							
						}
					}
					
					// Message 13 is sent only if at least one record was saved.
					if (updateFences){
						SyncDispatcher.sendMessage(13);
					}
					
					// This is reached on success and on parse or status failure alike, so the sync
					// time is recorded either way.
					saveLastSyncTime();
				}
			
			}).start();
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public final void onErrorResponse(VolleyError error) {
			// A network error also records the sync time, then posts the failure message.
			saveLastSyncTime();
			SyncDispatcher.sendMessage(14);
		}
	};
}
