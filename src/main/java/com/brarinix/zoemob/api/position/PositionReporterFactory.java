/*
 * Builds a new PositionReporterImpl bound to the given context on every call, with no caching.
 */
package com.brarinix.zoemob.api.position;

import android.content.Context;

public final class PositionReporterFactory {
	public static PositionReporter create(Context context) {
		return new PositionReporterImpl(context);
	}
}
