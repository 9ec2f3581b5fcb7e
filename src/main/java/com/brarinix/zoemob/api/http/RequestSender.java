/*
 * Contract for one configurable HTTP request: attach a handler, add parameters, send synchronously
 * or asynchronously with an optional timeout, cancel it, and read the raw response.
 */
package com.brarinix.zoemob.api.http;

import org.apache.http.HttpResponse;

public interface RequestSender {
	void setHandler(ResponseHandler handler);
	void addParam(String name, String value);
	void send();
	void sendWithTimeout(Integer timeout);
	void sendAsync();
	void sendAsyncWithTimeout(Integer timeout);
	void cancel();
	HttpResponse getResponse();
	String describeParams();
}
