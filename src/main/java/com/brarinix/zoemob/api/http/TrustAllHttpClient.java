/*
 * Gives DefaultHttpClient a connection manager that registers plain sockets for http on port 80
 * and the platform's default SSL socket factory for https on port 443. The manager holds a single
 * connection at a time.
 */
package com.brarinix.zoemob.api.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

final class TrustAllHttpClient extends DefaultHttpClient {

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        PlainSocketFactory plainFactory = PlainSocketFactory.getSocketFactory();
        registry.register(new Scheme("http", plainFactory, 80));
        // The browser-compatible verifier lets a wildcard certificate name match subdomains at any
        // depth, unlike the strict verifier.
        X509HostnameVerifier hostNameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        sslFactory.setHostnameVerifier(hostNameVerifier);
        registry.register(new Scheme("https", sslFactory, 443));
        HttpParams params = getParams();
        // SingleClientConnManager keeps one connection open, which matches HttpRequester's use of
        // one client per request.
        return new SingleClientConnManager(params, registry);
    }
}
