/*
 * Posts a URL-encoded form to one URL and hands the response body to a ResponseHandler. The
 * constructor seeds the parameters with the stored token, device id and key, package name,
 * platform, language and app version. Callers add more with addParam, optionally set a handler,
 * then send on the calling thread or on a new one. Each send builds a fresh client that requests
 * gzip and unwraps gzip bodies, and it maps each failure type to a handler callback. The params
 * list, handler, last response and cancelled flag are shared by all sends on one instance.
 */
package com.brarinix.zoemob.api.http;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

final class HttpRequester implements RequestSender {
	private Context context;
	private SettingsStore preferences;
	private String url;
	private List<NameValuePair> params;
	private ResponseHandler handler = null;
	/**
	 * Holds the last executed response, which is set even when the send is then cancelled and is
	 * returned by getResponse.
	 */
	private HttpResponse response = null;
	private Configuration configuration;
	/**
	 * Volatile so that a cancel from another thread reaches a send running on a worker thread. It
	 * is never cleared, so every later send on this instance also skips body handling.
	 */
	private volatile boolean cancelled = false;

	//params constants
	private final String deviceIdParam="deviceId";
	private final String deviceKeyParam="deviceKey";
	private final String tokenParam="token";
	private final String packageParam="package";
	private final String versionParam="version";
	private final String platformParam="zmPlatform";
	
	HttpRequester(Context context, String requestUrl) {
	
		this.context = context;
		preferences = SettingsFactory.create(this.context);
		
		configuration = this.context.getResources().getConfiguration();
		url = requestUrl;		
		params = new ArrayList<NameValuePair>();
		
		// httpToken is the same key that ResponseHandler.run writes when the server issues a newer
		// token.
		String token = preferences.getValue("httpToken");
		String deviceId = preferences.getValue("deviceId");
		String deviceKey = preferences.getValue("deviceKey");
		String packageName = this.context.getPackageName();
		String platform = "android-zf3";
		String locale = configuration.locale.getLanguage();
		
		// A value is added only when non-empty, so a setting that is missing simply leaves its
		// parameter out.
		if (!TextUtils.isEmpty(token)) {
			addParam(tokenParam, token);
		}

		if (!TextUtils.isEmpty(deviceId)) {
			addParam(deviceIdParam, deviceId);
		}

		if (!TextUtils.isEmpty(deviceKey)) {
			addParam(deviceKeyParam, deviceKey);
		}

		if (!TextUtils.isEmpty(packageName)) {
			addParam(packageParam, packageName);
		}

		if (!TextUtils.isEmpty(platform)) {
			addParam(platformParam, platform);
		}

		if (!TextUtils.isEmpty(locale)) {
			addParam("sysPropLocale", locale);
		}

		// If versionName is null, addParam drops it; if the lookup fails, the failure is logged
		// and the request goes out without a version.
		try {
			String version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
			addParam(versionParam, version);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "Could not get package version number: " + e.getMessage());
		}
	}

	public final void setHandler(ResponseHandler responseHandler) {
	
		handler = responseHandler;
		// Setting the context also gives the handler its settings store, which its run method
		// needs to save tokens.
		handler.setContext(context);
	}

	public final void addParam(String name, String value) {
	
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
			// Duplicates are kept, so adding one name twice sends both pairs.
			params.add(new BasicNameValuePair(name, value));
		}
	}

	public final void sendAsync() {
	
		sendAsyncWithTimeout(0);
	}

	public final void sendAsyncWithTimeout(final Integer timeout) {
	
		// Each async send gets its own new thread, and the synchronized send method makes two such
		// threads on one instance run one after the other.
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				sendWithTimeout(timeout);
			}
		});
		
		thread.start();
	}

	public final void send() {

		sendWithTimeout(0);
	}

	public synchronized final void sendWithTimeout(Integer timeout) {

		// An empty or null URL returns silently without calling the handler.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// A new client per send means no connection is reused from one send to the next.
		TrustAllHttpClient httpclient = new TrustAllHttpClient();
		httpclient.addRequestInterceptor(requestInterceptor);
		httpclient.addResponseInterceptor(responseInterceptor);
		
		// HttpConnectionParams takes milliseconds, so 5000 sets a five-second connect and read
		// limit. Null or 0, as send and sendAsync pass, keeps the client defaults.
		if (timeout != null && timeout > 0) {
			BasicHttpParams connectionParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connectionParams, timeout);
			HttpConnectionParams.setSoTimeout(connectionParams, timeout);
			httpclient.setParams(connectionParams);
		}
		
		HttpPost httpRequest = new HttpPost(url);
		
		try {
			Logger.debug(getClass().getName(), "Request URL: " + url);
			
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(this.params, "UTF-8");				
			Iterator<NameValuePair> iter = this.params.iterator();
			
			while (iter.hasNext()) {
				NameValuePair field = iter.next();
				// credentials are not written to the log
				String loggedValue = tokenParam.equals(field.getName()) || deviceKeyParam.equals(field.getName())
						? "***" : field.getValue();
				Logger.debug(getClass().getName(), "Key: " + field.getName() + " - value: " + loggedValue);
			}
			
			Logger.debug(getClass().getName(), "entity: " + formEntity.toString());				
			httpRequest.setEntity(formEntity);
			
			response = httpclient.execute(httpRequest);
			
			// A cancel that lands while execute is in flight skips reading the body, and the
			// handler is never called.
			if (cancelled) {
				return;
			}

			// handler.run parses this body, and any exception it throws falls to the generic catch
			// below, which reports onFailure(1).
			String responseBody = EntityUtils.toString(response.getEntity());
			
			Logger.debug(getClass().getName(), "(" + url + ") Response from server: '" + responseBody + "' ");

			if (handler != null) {
				handler.setResponseBody(responseBody);
				handler.run();
			}
		}
		
		catch (ConnectException ce) {
			// ConnectException, ClientProtocolException, SocketTimeoutException and
			// ConnectTimeoutException all extend IOException, so Java requires them to be caught
			// before the IOException clause. The connectivity cases call onConnectionError, while
			// protocol errors report code 1.
			Logger.error(getClass().getName(), "ConnectException: " + ce.getMessage());
		    
			if (handler != null) {
		        handler.onConnectionError();
			}
			
			return;
		}
		
		catch (ClientProtocolException cpe) {
			Logger.error(getClass().getName(), "ClientProtocolException: " + cpe.getMessage());

			if (handler != null) {
				handler.onFailure(1);
			}
			
			return;
		}
		
		catch (SocketTimeoutException ste) {
			Logger.error(getClass().getName(), "SocketTimeoutException: " + ste.getMessage());
		    
			if (handler != null) {
				handler.onConnectionError();
			}
			
			return;
		}
		
		catch (ConnectTimeoutException cte) {
			Logger.error(getClass().getName(), "ConnectionTimeout: " + cte.getMessage());
			
			if (handler != null) {
				handler.onConnectionError();
			}
			
			return;
		}
		
		catch (IOException ioe) {
			// Any other I/O failure, such as one while reading the body, reports code 2.
			Logger.error(getClass().getName(), "IOException: " + ioe.getMessage());

			if (handler != null) {
				handler.onFailure(2);
			}
			
			return;
		}
		
		catch (Exception e) {
			e.printStackTrace();
			Logger.error(getClass().getName(), "Exception: " + e.getMessage());
			
			if (handler != null) {
				handler.onFailure(1);
			}
			
			return;
		}
		
		finally {
			// A cancelled send leaves the body unread for the caller of getResponse.
			if (!cancelled) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	public final void cancel() {
	
		cancelled = true;
	}

	public final HttpResponse getResponse() {
	
		return response;
	}

	public final String describeParams() {
	
		String description = "params: ";
		Iterator<NameValuePair> iter = params.iterator();
		
		while (iter.hasNext()) {
			NameValuePair field = iter.next();
			// Each pair is followed by ", ", so the result ends with a trailing separator, and
			// with no params it is just "params: ".
			description = description + field.getName() + ":" + field.getValue() + ", ";
		}
		
		return description;
	}
	
	private HttpRequestInterceptor requestInterceptor = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, final HttpContext context) 
        									throws HttpException, IOException {
        	
        	// An Accept-Encoding header already on the request is left as it is; otherwise gzip is
        	// requested.
        	if (!request.containsHeader("Accept-Encoding")) {
        		request.addHeader("Accept-Encoding", "gzip");
        	}
        }
    };

    private HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor() {
        public void process(
        		final HttpResponse response, 
        		final HttpContext context) 
        						throws HttpException, IOException {
        	
            HttpEntity entity = response.getEntity();
            Header contentEncoding = entity.getContentEncoding();
            
            // Only a Content-Encoding that lists gzip triggers wrapping, and the loop stops at the
            // first gzip element; any other or absent encoding leaves the entity untouched.
            if (contentEncoding != null) {
                HeaderElement[] codecs = contentEncoding.getElements();
                
                for (HeaderElement codec : codecs) {
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipResponseEntity(entity)); 
                        
                        return; 
                    }
                }
            }
        }
    };
    
    private final class GzipResponseEntity extends HttpEntityWrapper {

        public GzipResponseEntity(final HttpEntity entity) {
            super(entity);
        }

        public InputStream getContent() throws IOException, IllegalStateException {
            // Each call wraps the underlying stream anew, so the body is decompressed as it is
            // read rather than all at once.
            InputStream wrappedInputStream = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedInputStream);
        }

        public long getContentLength() {
            // -1 tells HttpClient the length is unknown, because the decompressed size differs
            // from the header's.
            return -1;
        }
    }
}
