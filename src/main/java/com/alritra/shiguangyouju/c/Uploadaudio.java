package com.alritra.shiguangyouju.c;

import com.alritra.shiguangyouju.m.UploadResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Uploadaudio {
	/**
	 * Uploads the recording file under name in the multipart field "file". Returns the HTTP code
	 * and body, or null when the file cannot be read or the request fails.
	 */
	public static UploadResult do_uploadaudio(String url, File file, String name) {
		byte[] data;
		try {
			data = Getuploadsrv.readAll(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Uploadimage.upload(url, data, name, "audio/aac");
	}
}
