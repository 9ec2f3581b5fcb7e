/*
 * Forwards the four report arguments unchanged to the GPS sync's fetchVisitsOverview on the
 * caller's thread; any exception, including one from SyncFactory, is logged and swallowed, so
 * report never throws.
 */
package com.brarinix.zoemob.api.position;

import android.content.Context;

import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.Logger;

public final class PositionReporterImpl implements PositionReporter {
	private Context context;

	PositionReporterImpl(Context context) {
		this.context = context;
	}

	@Override
	public final void report(long businessId, long time, int type, int lastAlertId) {
		try {
			SyncFactory.getGpsSync(context).fetchVisitsOverview(businessId, time, type, lastAlertId);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "Error: " + e.getMessage());
		}
	}
}
