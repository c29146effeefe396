/*
 * Posts a bitmap as a JPEG, or any bytes Uploadaudio passes in, as a single multipart/form-data
 * file part to url. The status code and reply text come back together in an UploadResult. An
 * IOException at any step gives null, and an opened connection is disconnected on every path.
 */
package com.alritra.shiguangyouju.c;

import android.graphics.Bitmap;

import com.alritra.shiguangyouju.m.UploadResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Uploadimage {
	/**
	 * Uploads bitmap as a JPEG named name in the multipart field "file". Returns the HTTP code
	 * and body, or null when there is no bitmap or the request fails.
	 */
	public static UploadResult do_uploadimg(String url, Bitmap bitmap, String name) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG quality 90 out of 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return upload(url, jpeg.toByteArray(), name, "image/jpeg");
	}

	/**
	 * multipart/form-data POST of data in the field "file"; shared with Uploadaudio.
	 */
	static UploadResult upload(String url, byte[] data, String name, String contentType) {
		// A fresh boundary for each request, "----" plus a 36-character random UUID, so the file
		// bytes are very unlikely to contain it.
		String boundary = "----" + UUID.randomUUID().toString();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Waits 4 s for the connection and 30 s for each read of the reply.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
					+ "Content-Type: " + contentType + "\r\n\r\n").getBytes("utf-8"));
			out.write(data);
			// The closing delimiter is the boundary followed by "--", on its own line after the
			// file bytes.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("utf-8"));
			out.flush();
			out.close();

			UploadResult result = new UploadResult();
			result.respcode = connection.getResponseCode();
			// Replies with status 400 and above carry their body on the error stream. That stream
			// can be null, and then respstr is empty.
			InputStream in = result.respcode < 400 ? connection.getInputStream() : connection.getErrorStream();
			result.respstr = in == null ? "" : new String(Getuploadsrv.readAll(in), "utf-8");
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
