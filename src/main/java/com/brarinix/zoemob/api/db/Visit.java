/*
 * Reads and writes a visit's JSON payload string, which VisitBase holds behind getPayload and
 * setPayload, through typed getters and setters. No parsed object is cached: every getter parses
 * the string again, and every setter that writes parses it, changes one entry and stores the whole
 * object back as a string, so that string is the only shared state. Some keys sit at the top
 * level, while notes, readings, the visit result and some custom texts live in a nested "result"
 * object that setters create when it is missing. A payload that cannot be parsed is logged and
 * treated as an empty object. Getters then return their defaults, and a setter that goes on to
 * write replaces the stored string with an object holding only its own entry.
 */
package com.brarinix.zoemob.api.db;

import android.text.TextUtils;

import com.brarinix.zoemob.api.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields of its own. Each value it exposes comes from VisitBase getters or from the
 * payload string, which is parsed once per call, so reading several keys costs one parse each.
 */
public final class Visit extends VisitBase {

	/**
	 * Reads payload.reminder, from a top-level "payload" object and not from "result"; returns
	 * null when either level is missing or the stored string cannot be parsed.
	 */
	public final String getReminder() {
		return getPayloadProperty("reminder");
	}

	/** A visit planned without a duration has no time range; rows show its date alone. */
	public final boolean isTechnicianVisit() {
		// Zero and negative durations both count; a duration of 1 already makes this false.
		return getDuration() <= 0;
	}

	/** Whether the foreign id is unset (negative). */
	public final boolean isForeignIdUnset() {
		return getPlannedVisitForeignId() < 0;
	}

	// ===========================================================
	// Custom Payload
	// ===========================================================

	public final void setCheckoutNote(String str) {
		// Null or empty input returns before the payload is read, so this method can add or
		// replace a note but never clear one; result.notes stays as it was.
		if (TextUtils.isEmpty(str)) {
			return;
		}
		// Starts from an empty object so that a failed parse below still leaves something to write
		// into; the note then goes into a payload holding nothing else, overwriting the unreadable
		// string.
		JSONObject payload = new JSONObject();
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCheckoutNote() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCheckoutNote() - error to load payload info!");
		}
		// The note is nested as result.notes, where getCheckoutNote() reads it. If a put here
		// throws, the error is logged and the parsed payload is still written back below.
		try {
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				results.put("notes", str);
				payload.put("result", results);
			} else {
				JSONObject results = new JSONObject();
				results.put("notes", str);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCheckoutNote() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Returns "" rather than null for every miss: unreadable payload, no "result", no "notes", or
	 * a "result" that is not an object, since getJSONObject then throws and the catch leaves ret
	 * at "".
	 */
	public final String getCheckoutNote() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCheckoutNote() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCheckoutNote() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		String ret = "";
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					if (results.has("notes")) {
						ret = results.getString("notes");
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get getCheckoutNote()");
		}
		return ret;
	}

	/**
	 * Reads the name from the separate user payload, not from the visit payload; null when that
	 * string is empty or unparsable, or when its "name" is missing or JSON null.
	 */
	public final String getScheduledBy() {
		if (TextUtils.isEmpty(getUserPayload())) {
			return null;
		}
		String name = null;
		try {
			JSONObject user = new JSONObject(getUserPayload());

			// isNull is true both for an absent key and for an explicit null, so {"name":null} and
			// {} both give null.
			if (!user.isNull("name"))
				name = user.getString("name");
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "getScheduledBy() ERROR: " + ex.getMessage());
		}
		return name;
	}

	/**
	 * Stores the reading under result.readingArrival, replacing any earlier entry whole. A
	 * "timestamp" key is put into the object returned by getReadings() first, so the stored entry
	 * carries both. A null reading returns before anything is read or written.
	 */
	public final void setReadingArrival(Reading2 reading) {
		if (reading == null) {
			return;
		}
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setReadingArrival() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setReadingArrival() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// If "result" exists but is not an object, getJSONObject throws, the catch logs it,
			// and the payload is written back without the reading.
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingArrival", readings);
				payload.put("result", results);
			} else {
				JSONObject results = new JSONObject();
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingArrival", readings);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setReadingArrival() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Same layout as setReadingArrival, under result.readingCheckin. A null reading changes
	 * nothing.
	 */
	public final void setReadingCheckin(Reading2 reading) {
		if (reading == null) {
			return;
		}
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setReadingCheckin() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setReadingCheckin() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingCheckin", readings);
				payload.put("result", results);
			} else {
				JSONObject results = new JSONObject();
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingCheckin", readings);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setReadingCheckin() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Same layout as setReadingArrival, under result.readingCheckout. A null reading changes
	 * nothing.
	 */
	public final void setReadingCheckout(Reading2 reading) {
		if (reading == null) {
			return;
		}
		// Starts from an empty object instead of null, with the same effect as the null check in
		// the other reading setters: a failed parse leaves an object holding only the new reading.
		JSONObject payload = new JSONObject();
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setReadingCheckout() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setReadingCheckout() - error to load payload info!");
		}
		try {
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingCheckout", readings);
				payload.put("result", results);
			} else {
				JSONObject results = new JSONObject();
				JSONObject readings = reading.getReadings();
				readings.put("timestamp", reading.getTimestamp());
				results.put("readingCheckout", readings);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setReadingCheckout() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Returns null when the payload is unreadable, when it has no result.readingCheckin, or when
	 * either level is not an object. The Reading2 is built through setReadings alone, from the
	 * stored object with its "timestamp" key still inside.
	 */
	public final Reading2 getReadingCheckin() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getReadingCheckin() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getReadingCheckin() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					if (results.has("readingCheckin")) {
						Reading2 reading = new Reading2();
						reading.setReadings(results.getJSONObject("readingCheckin"));
						return reading;
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get readingCheckin()");
		}
		return null;
	}

	/**
	 * Reads result.readingCanceled by the same rules as getReadingCheckin: a new Reading2 on each
	 * call, or null on any miss.
	 */
	public final Reading2 getReadingCanceled() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getReadingCanceled() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getReadingCanceled() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					if (results.has("readingCanceled")) {
						Reading2 reading = new Reading2();
						reading.setReadings(results.getJSONObject("readingCanceled"));
						return reading;
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get getReadingCanceled()");
		}
		return null;
	}

	/**
	 * Counterpart of setReadingArrival. Each call parses afresh and returns a new Reading2, so
	 * changes made to it reach the stored string only if it is passed back to setReadingArrival.
	 */
	public final Reading2 getReadingArrival() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getReadingArrival() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getReadingArrival() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					if (results.has("readingArrival")) {
						Reading2 reading = new Reading2();
						reading.setReadings(results.getJSONObject("readingArrival"));
						return reading;
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get readingArrival()");
		}
		return null;
	}

	/**
	 * Counterpart of setReadingCheckout; null when result.readingCheckout is absent or is not an
	 * object.
	 */
	public final Reading2 getReadingCheckout() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getReadingCheckout() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getReadingCheckout() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					if (results.has("readingCheckout")) {
						Reading2 reading = new Reading2();
						reading.setReadings(results.getJSONObject("readingCheckout"));
						return reading;
					}
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get readingCheckin()");
		}
		return null;
	}

	/**
	 * -1 means unset. setVisitCancelReasonId removes the key for any negative id, so a cleared id
	 * reads back as -1. An unreadable payload also yields -1.
	 */
	public final long getVisitCancelReasonId() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getVisitCancelReasonId() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getVisitCancelReasonId() - error to load payload info!");
		}
		// optLong also falls back to -1 when the stored value is not a number;
		// {"zfVisitCancelReasonId":7} gives 7.
		return (payload != null ? payload : new JSONObject()).optLong("zfVisitCancelReasonId", -1);
	}

	/**
	 * Returns "" when the key is absent. setCustomVisitCancelReason removes the key for empty
	 * input, so "" and missing mean the same.
	 */
	public final String getCustomVisitCancelReason() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomVisitCancelReason() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomVisitCancelReason() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optString("customVisitCancelReason", "");
	}

	/**
	 * Reads the top-level "infoVisitCancelReason"; returns "" for a missing key or an unreadable
	 * payload.
	 */
	public final String getCustomInfoVisitCancelReason() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomInfoVisitCancelReason() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomInfoVisitCancelReason() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optString("infoVisitCancelReason", "");
	}

	/**
	 * -1 stands for unset. setVisitTypeId removes the key for any negative id, and a missing key
	 * or an unreadable payload also gives -1. Id 0 is stored and read back as 0.
	 */
	public final long getVisitTypeId() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getVisitType() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getVisitType() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optLong("zfVisitTypeId", -1);
	}

	/**
	 * Returns "" when "timezoneId" is absent or the payload cannot be parsed.
	 */
	public final String getTimezoneId() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getTimezoneID() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getTimezoneID() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optString("timezoneId", "");
	}

	/**
	 * Unlike the other top-level string getters, the fallback here is null, not "". Callers get
	 * null when no title was ever set or when setVisitTitle(null) removed it.
	 */
	public final String getVisitTitle() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getVisitTitle() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getVisitTitle() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optString("title", null);
	}

	/**
	 * Reads the top-level key that setCustomVisitType writes. It returns "" when the key is
	 * absent, which is also what an empty value leaves behind, since the setter removes the key
	 * for empty input.
	 */
	public final String getCustomVisitType() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomVisitType() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomVisitType() - error to load payload info!");
		}
		return (payload != null ? payload : new JSONObject()).optString("customVisitType", "");
	}

	/**
	 * Builds the result from result.visitResultPayload, the layout setVisitResult writes. Keys
	 * missing from that object leave the matching VisitResult2 fields at their defaults.
	 */
	public final VisitResult2 getVisitResult() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getVisitResult() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getVisitResult() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");

					// Only result.visitResultPayload is read. A top-level "visitResultPayload",
					// which setVisitResult(null) also clears, is ignored here.
					if (results.has("visitResultPayload")) {
						JSONObject vrpayload = results.getJSONObject("visitResultPayload");
						VisitResult2 result = new VisitResult2();

						// A stored negative id aborts the whole build:
						// {"zfVisitResultId":-1,"zfCustomerId":5} returns null, not a result with
						// customer 5.
						if (vrpayload.has("zfVisitResultId")) {
							Long foreignId = (Long) (vrpayload.getLong("zfVisitResultId"));
							if (foreignId == null || foreignId < 0) {
								return null;
							}
							result.setVisitResultForeignId(foreignId);
						}
						// A value that is present but not numeric makes getLong throw, and the
						// catch below turns the whole call into null.
						if (vrpayload.has("zfCustomerId")) {
							result.setCustomerForeignId(vrpayload.getLong("zfCustomerId"));
						}
						if (vrpayload.has("result")) {
							result.setDesc(vrpayload.getString("result"));
						}
						if (vrpayload.has("accountId")) {
							result.setAccountId(vrpayload.getLong("accountId"));
						}
						return result;
					}
				}
			}
		} catch (JSONException e) {
			Logger
					.error(getClass().getName(), "Error to get getVisitResult()");
		}
		return null;
	}

	/**
	 * Three outcomes. Null when the payload is unreadable, lacks "result", or "result" is not an
	 * object; "" when "result" exists without "customVisitDesc"; otherwise the stored text. After
	 * setCustomVisitDesc(null) this therefore returns "", because "result" remains.
	 */
	public final String getCustomVisitDesc() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomVisitDesc() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomVisitDesc() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					return results.has("customVisitDesc") ? results.getString("customVisitDesc") : "";
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get getCustomVisitDesc()");
		}
		return null;
	}

	/**
	 * Looks up "complete" in the object from getCustomer(), which parses the payload once more.
	 * Returns null when there is no customer object or when that object has no such key.
	 */
	public final String getComplete() {
		String ret = null;
		JSONObject customer = getCustomer();
		if (customer != null) {
			if (customer.has("complete")) {
				ret = customer.optString("complete");
			}
		}
		return ret;
	}

	/**
	 * Same three outcomes as getCustomVisitDesc: null without a readable "result", "" without the
	 * key.
	 */
	public final String getCustomCustomer() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomCustomer() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomCustomer() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					return results.has("customCustomer") ? results.getString("customCustomer") : "";
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get getCustomCustomer()");
		}
		return null;
	}

	/**
	 * Same three outcomes as getCustomVisitDesc: null without a readable "result", "" without the
	 * key.
	 */
	public final String getCustomVisitResult() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getCustomVisitResult() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getCustomVisitResult() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (payload != null) {
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					return results.has("customVisitResult") ? results.getString("customVisitResult") : "";
				}
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "Error to get getCustomCustomer()");
		}
		return null;
	}

	/**
	 * Writes "title" at the top level, where getVisitTitle() reads it.
	 */
	public final void setVisitTitle(String title) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setVisitTitle() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setVisitTitle() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// JSONObject.put with a null value removes the key, so setVisitTitle(null) clears the
			// title and getVisitTitle() then returns null. An empty string is stored as is.
			payload.put("title", title);
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setVisitTitle() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setVisitTypeId(long zfVisitTypeId) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setVisitTypeId() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setVisitTypeId() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// Any negative id clears the key instead of being stored: setVisitTypeId(-5) followed
			// by getVisitTypeId() gives -1, not -5. Zero and positive ids are stored.
			if (zfVisitTypeId < 0) {
				if (payload.has("zfVisitTypeId")) {
					payload.remove("zfVisitTypeId");
				}
			} else {
				payload.put("zfVisitTypeId", zfVisitTypeId);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setVisitTypeId() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * A negative id removes "zfVisitCancelReasonId", which getVisitCancelReasonId() then reports
	 * as -1.
	 */
	public final void setVisitCancelReasonId(long zfVisitCancelReasonId) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setVisitCancelReasonId() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setVisitCancelReasonId() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (zfVisitCancelReasonId < 0) {
				if (payload.has("zfVisitCancelReasonId")) {
					payload.remove("zfVisitCancelReasonId");
				}
			} else {
				payload.put("zfVisitCancelReasonId", zfVisitCancelReasonId);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setVisitCancelReasonId() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setVisitResult(VisitResult2 result) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setVisitResult() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setVisitResult() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// A null result clears visitResultPayload both at the top level and inside "result".
			// optJSONObject returns null when "result" is missing or is not an object, so clearing
			// does not throw on such a payload.
			if (result == null) {
				if (payload.has("visitResultPayload")) {
					payload.remove("visitResultPayload");
				}
				if (payload.optJSONObject("result") != null) {
					payload.getJSONObject("result").remove("visitResultPayload");
				}
			} else {
				// All four fields are written each time, so any previous result.visitResultPayload
				// is replaced whole, not merged. A negative visit result id stored here makes
				// getVisitResult() return null.
				JSONObject vrp = new JSONObject();
				vrp.put("zfCustomerId", result.getCustomerForeignId());
				vrp.put("zfVisitResultId", result.getVisitResultForeignId());
				vrp.put("result", result.getDesc());
				vrp.put("accountId", result.getAccountId());

				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					results.put("visitResultPayload", vrp);
					payload.put("result", results);
				} else {
					JSONObject results = new JSONObject();
					results.put("visitResultPayload", vrp);
					payload.put("result", results);
				}
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setVisitResult() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setCustomVisitCancelReason(String cancelReason) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomVisitCancelReason() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomVisitCancelReason() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// Null and "" both remove the key, which getCustomVisitCancelReason() then reports as
			// "". Any other text, whitespace-only included, is stored as given.
			if (TextUtils.isEmpty(cancelReason)) {
				if (payload.has("customVisitCancelReason")) {
					payload.remove("customVisitCancelReason");
				}
			} else {
				payload.put("customVisitCancelReason", cancelReason);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomVisitCancelReason() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Stored at the top level, where getCustomVisitType() reads it. An empty or null value
	 * removes the key.
	 */
	public final void setCustomVisitType(String visitType) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			if (TextUtils.isEmpty(visitType)) {
				if (payload.has("customVisitType")) {
					payload.remove("customVisitType");
				}
			} else {
				payload.put("customVisitType", visitType);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setCustomVisitResult(String strres) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// A null value clears the key both at the top level and inside "result"; optJSONObject
			// guards the nested removal against a missing or non-object "result".
			if (strres == null) {
				if (payload.has("customVisitResult")) {
					payload.remove("customVisitResult");
				}
				if (payload.optJSONObject("result") != null) {
					payload.getJSONObject("result").remove("customVisitResult");
				}
			} else {
				// Only null counts as absent in this method. An empty string is stored under
				// result.customVisitResult, and getCustomVisitResult() returns it as "".
				if (payload.has("result")) {
					JSONObject results = payload.getJSONObject("result");
					results.put("customVisitResult", strres);
					payload.put("result", results);
				} else {
					JSONObject results = new JSONObject();
					results.put("customVisitResult", strres);
					payload.put("result", results);
				}
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setCustomVisitDesc(String strdesc) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// There is no emptiness check. "" is stored and read back as "", while null goes
			// through put, which removes the key. In both cases a "result" object exists
			// afterwards, so getCustomVisitDesc() returns "" rather than null.
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				results.put("customVisitDesc", strdesc);
				payload.put("result", results);
			} else {
				JSONObject results = new JSONObject();
				results.put("customVisitDesc", strdesc);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomVisitDesc() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Returns the "customer" object from a fresh parse, or null when it is absent or not an
	 * object. Edits to the returned object do not reach the stored string unless it is passed back
	 * through setCustomer.
	 */
	public final JSONObject getCustomer() {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		return payload.has("customer") ? payload.optJSONObject("customer") : null;
	}

	public final void setCustomer(JSONObject json) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// A null argument removes "customer"; a non-null object replaces any earlier one
			// whole, without merging keys.
			if (json != null) {
				payload.put("customer", json);
			} else if (payload.has("customer")) {
				payload.remove("customer");
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomCustomer() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	public final void setCustomCustomer(String str) {
		JSONObject payload = null;
		try {
			payload = new JSONObject(getPayload());
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "setCustomCustomer() - error to load payload info!");
		}
		if (payload == null) {
			payload = new JSONObject();
		}
		try {
			// With "result" present, empty input removes "customCustomer" and other text replaces
			// it. The payload is rewritten either way, even when there was nothing to remove.
			if (payload.has("result")) {
				JSONObject results = payload.getJSONObject("result");
				if (TextUtils.isEmpty(str)) {
					if (results.has("customCustomer")) {
						results.remove("customCustomer");
						payload.put("result", results);
					}
				} else {
					results.put("customCustomer", str);
					payload.put("result", results);
				}
			} else {
				// nothing to store and nothing to remove: leave the payload untouched
				if (TextUtils.isEmpty(str)) {
					return;
				}
				JSONObject results = new JSONObject();
				results.put("customCustomer", str);
				payload.put("result", results);
			}
		} catch (Exception ex) {
			Logger.error(getClass().getName(), "setCustomCustomer() ERROR: " + ex.getMessage());
		}
		setPayload(payload.toString());
	}

	/**
	 * Reads root.payload[prop] as text. The empty default object means a root without "payload"
	 * finds no key and yields null. A missing property gives null too, and so does a "payload"
	 * that is not an object, because getJSONObject throws and the catch leaves ret null.
	 */
	private String getPayloadProperty(String prop) {
		JSONObject payload = new JSONObject();
		String ret = null;
		try {
			JSONObject root = new JSONObject(getPayload());
			if (root.has("payload")) {
				payload = root.getJSONObject("payload");
			}
			if (payload.has(prop)) {
				ret = payload.getString(prop);
			}
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "getPayloadPropertie() - error to load payload info!");
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "getPayloadPropertie() - error to load payload info!");
		}
		return ret;
	}

	/**
	 * Builds a multi-line dump with one label and value per line, each line ending in a newline.
	 * The visit type id comes from the JSON payload, so this parses it once more and shows -1 when
	 * unset; the raw payload string is printed as well.
	 */
	@Override
	public final String toString() {
		String str = "id: " + getRowId() + "\n";
		str += "foreignId: " + getPlannedVisitForeignId() + "\n";
		str += "customerForeignId: " + getCustomerForeignId() + "\n";
		str += "companyForeignId: " + getCompanyForeignId() + "\n";
		str += "accomplishedId: " + getAccomplishedId() + "\n";
		str += "visitTypeId " + getVisitTypeId() + "\n";
		str += "status: " + getPStatus() + "\n";
		str += "syncStatus: " + getSyncStatus() + "\n";
		str += "startTime: " + getStartTime(false) + "\n";
		str += "endTime: " + getEndTime(false) + "\n";
		str += "duration: " + getDuration() + "\n";
		str += "payload: " + getPayload() + "\n";
		str += "checkinTime: " + getCheckinTime() + "\n";
		str += "checkoutTime: " + getCheckoutTime() + "\n";
		str += "waitTime: " + getWaitTime() + "\n";
		str += "isWaiting: " + getIsWaiting() + "\n";
		return str + "waitLastNotif " + getWaitLastNotif() + "\n";
	}
}
