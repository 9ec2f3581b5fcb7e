/*
 * Declares a single call that reports a business id, time, type and last alert id.
 */
package com.brarinix.zoemob.api.position;

public interface PositionReporter {
	void report(long businessId, long time, int type, int lastAlertId);
}
