/*
 * Builds the package-private FormDaoImpl for a context and exposes it only as FormDao.
 */
package com.brarinix.zoemob.api.formdao;

import android.content.Context;

public final class FormDaoFactory {
	
	public static FormDao create(Context context) {
	
		return new FormDaoImpl(context);
	}
}
