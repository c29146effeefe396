package com.tencent.qqsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Util {
	private static Dialog mDialog;

	/**
	 * Downloads and decodes an image; null when the request or the decoding fails. Call it off the
	 * main thread.
	 */
	public static Bitmap getbitmap(String imageUri) {
		byte[] data = com.alritra.shiguangyouju.wxapi.Util.httpGet(imageUri);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Shows msg under title in a dialog with an OK button, on the activity's UI thread.
	 */
	public static void showResultDialog(final Activity activity, final String msg, final String title) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				mDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
						.setPositiveButton("确定", null).create();
				mDialog.show();
			}
		});
	}

	/**
	 * Closes the dialog showResultDialog opened, if it is still showing.
	 */
	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
