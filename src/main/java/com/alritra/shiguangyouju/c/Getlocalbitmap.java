/*
 * Opens the file at the given path and decodes it into a Bitmap, returning null if the file cannot
 * be opened.
 */
package com.alritra.shiguangyouju.c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

public class Getlocalbitmap {
	public static Bitmap getLoacalBitmap(String url) {
		try (FileInputStream fis = new FileInputStream(url)) {
			return BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
