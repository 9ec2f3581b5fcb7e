package com.brarinix.zoemob.api.sync.request;

import android.os.Handler;

/**
 * Mutable holder for one sync exchange. SyncRequest writes the body into it and reuses the same
 * instance on every parse of that request.
 */
public final class SyncPayload {
	private String body;
	/**
	 * These are boxed, so they stay null until set. Unboxing getStatusCode() or getSize() into an
	 * int before the setter is called throws NullPointerException.
	 */
	private Integer statusCode;
	private Integer size;
	/**
	 * These two start at 0, unlike the three fields below, which start at -1.
	 */
	private long startTime;
	private long endTime;
	/**
	 * -1 means the value was never set. A caller can tell "never set" from a real value only if -1
	 * is never stored as one.
	 */
	private long firstSeen = -1, lastSeen = -1, lastFetch = -1;
	private Handler callbackHandler;

	public final String getBody() {
		return this.body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	/**
	 * Gets the status code.
	 *
	 * @return the status code
	 */
	public final Integer getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the status code.
	 *
	 * @param statusCode
	 *            the new status code
	 */
	public final void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public final Integer getSize() {
		return size;
	}

	/**
	 * Sets the size.
	 *
	 * @param size
	 *            the new size
	 */
	public final void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * Gets the start time.
	 *
	 * @return the start time
	 */
	public final long getStartTime() {
		return startTime;
	}

	/**
	 * Sets the start time.
	 *
	 * @param startTime
	 *            the new start time
	 */
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Gets the end time.
	 *
	 * @return the end time
	 */
	public final long getEndTime() {
		return endTime;
	}

	/**
	 * Sets the end time.
	 *
	 * @param endTime
	 *            the new end time
	 */
	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Gets the first seen.
	 *
	 * @return the first seen
	 */
	public final long getFirstSeen() {
		return firstSeen;
	}

	/**
	 * Sets the first seen.
	 *
	 * @param firstSeen
	 *            the new first seen
	 */
	public final void setFirstSeen(long firstSeen) {
		this.firstSeen = firstSeen;
	}

	/**
	 * Gets the last seen.
	 *
	 * @return the last seen
	 */
	public final long getLastSeen() {
		return lastSeen;
	}

	/**
	 * Sets the last seen.
	 *
	 * @param lastSeen
	 *            the new last seen
	 */
	public final void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	/**
	 * Gets the last fetch.
	 *
	 * @return the last fetch
	 */
	public final long getLastFetch() {
		return lastFetch;
	}

	/**
	 * Sets the last fetch.
	 *
	 * @param lastFetch
	 *            the new last fetch
	 */
	public final void setLastFetch(long lastFetch) {
		this.lastFetch = lastFetch;
	}

	/**
	 * Gets the callback handler.
	 *
	 * @return the callback handler
	 */
	public final Handler getCallbackHandler() {
		return this.callbackHandler;
	}

	/**
	 * Sets the callback handler.
	 *
	 * @param callbackHandler
	 *            the new callback handler
	 */
	public final void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

}
