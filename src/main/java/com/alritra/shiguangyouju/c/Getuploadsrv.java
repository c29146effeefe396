package com.alritra.shiguangyouju.c;

import com.alritra.shiguangyouju.wxapi.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Getuploadsrv {
	/**
	 * GETs url and returns the body as UTF-8 text, or null for a status other than 200 or a
	 * failed request.
	 */
	public static String getuploadsrv(String url) {
		byte[] body = Util.httpGet(url);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
