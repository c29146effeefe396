package com.alritra.shiguangyouju.wxapi;

import com.alritra.shiguangyouju.util.SSLSocketFactoryEx;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class Util {
	/**
	 * GETs url; the body bytes, or null for a status other than 200 or a failed request.
	 */
	public static byte[] httpGet(final String url) {
		return execute(new HttpGet(url));
	}

	/**
	 * POSTs entity to url; the body bytes, or null for a status other than 200 or a failed
	 * request.
	 */
	public static byte[] httpPost(String url, HttpEntity entity) {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post);
	}

	private static byte[] execute(HttpUriRequest request) {
		try {
			HttpResponse response = SSLSocketFactoryEx.getNewHttpClient().execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
