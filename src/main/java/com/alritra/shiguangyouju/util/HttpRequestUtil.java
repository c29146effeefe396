package com.alritra.shiguangyouju.util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequestUtil {
	/**
	 * Posts params as a UTF-8 form on the calling thread (callers run it on a worker thread) and
	 * hands a 200 body to callback.onRespose. Any other status or a failed request calls nothing.
	 * headers may be null.
	 */
	public static void sendPostRequest(HttpResCallback callback, String url, Map<String, String> params, Map<String, String> headers) {
		try {
			HttpClient client = SSLSocketFactoryEx.getNewHttpClient();
			HttpPost post = new HttpPost(url);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					post.setHeader(h.getKey(), h.getValue());
				}
			}
			List<NameValuePair> pairs = new ArrayList<>();
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					pairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
				}
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity(), "utf-8");
				if (callback != null) {
					callback.onRespose(body);
				}
			} else {
				MyLog.Write("sendPostRequest " + url + " status " + response.getStatusLine().getStatusCode());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
