/*
 * Returns a RequestSender for a URL only if PackageVerifier.verify returns normally for the
 * caller's package name; otherwise the declared ZmFactoryAccessDeniedException reaches the caller.
 */
package com.brarinix.zoemob.api.http;

import android.content.Context;

import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.PackageVerifier;

public final class HttpRequesterFactory {
	
    public static RequestSender create(Context context, String url)
    						throws ZmFactoryAccessDeniedException {

        PackageVerifier.verify(context.getPackageName());
        return new HttpRequester(context, url);
    }
}
