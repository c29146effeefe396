package com.alritra.shiguangyouju.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Client for the app's https requests. Certificates are checked against the platform's trust
 * store (the default scheme registry); nothing is trusted blindly.
 */
public class SSLSocketFactoryEx {
	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		return new DefaultHttpClient(params);
	}
}
