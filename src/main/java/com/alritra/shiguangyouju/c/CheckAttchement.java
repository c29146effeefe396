/*
 * Tracks one photo file and one recorded audio file on external storage, plus four string serials
 * kept in two private SharedPreferences files, "attcheserial" and "uploadserial". The check
 * methods report whether each file can be read, and the delete methods remove a file only when it
 * can be read. Serial getters return null when the key was never saved or has been cleared, and
 * every save and delete setter writes with commit(). Each method opens its file or preferences
 * afresh from the arguments, so the class holds no shared state and no call has to come before
 * another.
 */
package com.alritra.shiguangyouju.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class CheckAttchement {
	private static String TAG = "CheckAttchement";

	/**
	 * 检查是否有图片
	 * 
	 */
	public static boolean checkhas_photo(Context context) {
		// 拍照后
		File cw_image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				"Crop.jpg");
		boolean hasphoto = false;
		// canRead() is false both when the file is missing and when it exists but cannot be read,
		// so either case reports no photo.
		if (!cw_image.canRead()) {
			hasphoto = false;
		} else {
			hasphoto = true;
		}
		return hasphoto;
	}

	/**
	 * 检查是否有语音
	 * 
	 */
	public static boolean checkhas_audio(Context context) {
		// 找到上次录制的语音
		File lastAudioFile = new File(Environment.getExternalStorageDirectory() + "/record/",
				"output_audiorecord.aac");
		boolean hasaudio = false;
		// The path is the external storage root plus "/record/", with output_audiorecord.aac
		// inside it; as with the photo, an unreadable file counts as absent.
		if (!lastAudioFile.canRead()) {
			hasaudio = false;
		} else {
			hasaudio = true;
		}
		return hasaudio;
	}

	/**
	 * 主动删除本地的图片文件
	 * 
	 */
	public static void delete_photo(Context context) {
		// 拍照后
		File cw_image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				"Crop.jpg");
		// The boolean from delete() is ignored, so a failed delete is silent and a later
		// checkhas_photo can still return true.
		if (cw_image.canRead()) {
			cw_image.delete();
		}
	}

	/**
	 * 主动删除本地的音频文件
	 * 
	 */
	public static void delete_audio(Context context) {
		// 找到上次录制的语音
		File lastAudioFile = new File(Environment.getExternalStorageDirectory() + "/record/",
				"output_audiorecord.aac");
		// Same rule as delete_photo: only a readable file is deleted, and the result of delete()
		// is not checked.
		if (lastAudioFile.canRead()) {
			lastAudioFile.delete();
		}
	}

	/**
	 * 获取附件的图片序列号，如果没有，返回null
	 * 
	 */
	public static String checkhas_photo_attcheserial(Context context) {
		// The "attcheserial" file holds only the two attachment serials; with a null default, an
		// absent key yields null.
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		String attche_imageserial = attcheserial_info.getString("attche_imageserial", null);
		return attche_imageserial;
	}

	/**
	 * 获取附件的语音序列号，如果没有，返回null
	 * 
	 */
	public static String checkhas_audio_attcheserial(Context context) {
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		String attche_audioserial = attcheserial_info.getString("attche_audioserial", null);
		return attche_audioserial;
	}

	/**
	 * 获取上传的图片序列号，如果没有，返回null
	 * 
	 */
	public static String checkhas_photo_uploadserial(Context context) {
		// The key must match "upload_imageserial" exactly as save_photo_uploadserial writes it, or
		// this getter will keep returning null.
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		String uplaod_imageserial = uploadserial_info.getString("upload_imageserial", null);
		return uplaod_imageserial;
	}

	/**
	 * 获取上传的语音序列号，如果没有，返回null
	 * 
	 */
	public static String checkhas_audio_uploadserial(Context context) {
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		String uplaod_audioserial = uploadserial_info.getString("upload_audioserial", null);
		return uplaod_audioserial;
	}

	/**
	 * 把图片上传的序列号置为null
	 * 
	 */
	public static void delete_photo_uploadserial(Context context) {
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uploadserial_info.edit();
		// Putting null for a key removes it, so checkhas_photo_uploadserial returns null
		// afterwards; commit() writes synchronously, and its boolean result is ignored.
		editor.putString("upload_imageserial", null);
		editor.commit();
	}

	/**
	 * 把语音上传的序列号置为null
	 * 
	 */
	public static void delete_audio_uploadserial(Context context) {
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uploadserial_info.edit();
		editor.putString("upload_audioserial", null);
		editor.commit();
	}

	/**
	 * 把图片附件的序列号置为null
	 * 
	 */
	public static void delete_photo_attcheserial(Context context) {
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = attcheserial_info.edit();
		// Clearing this key makes checkhas_photo_attcheserial return null, which is the state the
		// upload action in SelectPicturePopupWindow needs to go ahead without a confirmation
		// prompt.
		editor.putString("attche_imageserial", null);
		editor.commit();
	}

	/**
	 * 把语音附件的序列号置为null
	 * 
	 */
	public static void delete_audio_attcheserial(Context context) {
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = attcheserial_info.edit();
		editor.putString("attche_audioserial", null);
		editor.commit();
	}

	/**
	 * 把上传图片的序列号保存在本地
	 * 
	 */
	public static void save_photo_uploadserial(Context context, String serial) {
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uploadserial_info.edit();
		// Passing a null serial here has the same effect as delete_photo_uploadserial.
		editor.putString("upload_imageserial", serial);
		editor.commit();
	}

	/**
	 * 把上传语音的序列号保存在本地
	 * 
	 */
	public static void save_audio_uploadserial(Context context, String serial) {
		SharedPreferences uploadserial_info = context.getSharedPreferences("uploadserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = uploadserial_info.edit();
		editor.putString("upload_audioserial", serial);
		editor.commit();
	}

	/**
	 * 把图片附件的序列号保存在本地
	 * 
	 */
	public static void save_photo_attcheserial(Context context, String serial) {
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = attcheserial_info.edit();
		// Once saved, a non-null value here makes the upload action in SelectPicturePopupWindow
		// ask for confirmation before it runs again.
		editor.putString("attche_imageserial", serial);
		editor.commit();
	}

	/**
	 * 把语音附件的序列号保存在本地
	 * 
	 */
	public static void save_audio_attcheserial(Context context, String serial) {
		SharedPreferences attcheserial_info = context.getSharedPreferences("attcheserial", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = attcheserial_info.edit();
		editor.putString("attche_audioserial", serial);
		editor.commit();
	}

}
