/*
 * Builds the ReadingStore implementation bound to the given Android context.
 */
package com.brarinix.zoemob.api.readings;

import android.content.Context;

public final class ReadingStoreFactory {

	public static ReadingStore create(final Context context) {

		return new ReadingStoreImpl(context);
	}

}
