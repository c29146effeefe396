package com.alritra.shiguangyouju.c;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alritra.shiguangyouju.util.MyLog;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AAC to <external storage>/record/output_audiorecord.aac, the file
 * CheckAttchement and AudioRecordActivity read. While recording, onUpdate reports the level in dB
 * and the elapsed milliseconds on the main thread every UPDATE_SPACE ms.
 */
public class AudioRecoderUtils {
	private static final String TAG = "AudioRecoderUtils";
	private static final int UPDATE_SPACE = 100;

	private final String filePath = Environment.getExternalStorageDirectory() + "/record/output_audiorecord.aac";
	private MediaRecorder mMediaRecorder;
	private long startTime;
	private OnAudioStatusUpdateListener audioStatusUpdateListener;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mUpdateMicStatusTimer = new Runnable() {
		@Override
		public void run() {
			updateMicStatus();
		}
	};

	public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
		this.audioStatusUpdateListener = audioStatusUpdateListener;
	}

	public void startRecord() {
		releaseRecorder();
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		mMediaRecorder = new MediaRecorder();
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mMediaRecorder.setOutputFile(filePath);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			startTime = SystemClock.elapsedRealtime();
			updateMicStatus();
		} catch (IOException | RuntimeException e) {
			MyLog.Write(TAG, "startRecord failed: " + e.getMessage());
			releaseRecorder();
		}
	}

	/**
	 * Stops and keeps the file, then hands its path to onStop. Does nothing when not recording.
	 */
	public void stopRecord() {
		if (mMediaRecorder == null) {
			return;
		}
		releaseRecorder();
		if (audioStatusUpdateListener != null) {
			audioStatusUpdateListener.onStop(filePath);
		}
	}

	/**
	 * Stops without keeping anything: the file is deleted.
	 */
	public void cancelRecord() {
		releaseRecorder();
		new File(filePath).delete();
	}

	private void releaseRecorder() {
		mHandler.removeCallbacks(mUpdateMicStatusTimer);
		if (mMediaRecorder == null) {
			return;
		}
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded (e.g. released right after start).
			MyLog.Write(TAG, "stop failed: " + e.getMessage());
		}
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
	}

	private void updateMicStatus() {
		if (mMediaRecorder == null) {
			return;
		}
		double ratio = mMediaRecorder.getMaxAmplitude();
		double db = 0;
		if (ratio > 1) {
			db = 20 * Math.log10(ratio);
		}
		if (audioStatusUpdateListener != null) {
			audioStatusUpdateListener.onUpdate(db, SystemClock.elapsedRealtime() - startTime);
		}
		// The listener may have stopped the recording.
		if (mMediaRecorder != null) {
			mHandler.postDelayed(mUpdateMicStatusTimer, UPDATE_SPACE);
		}
	}

	public interface OnAudioStatusUpdateListener {
		void onUpdate(double db, long time);

		void onStop(String filePath);
	}
}
