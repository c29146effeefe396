// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. A reward video ad, answered on the main looper in the order a real ad goes:
// - loadAd(): onAdReady, then MediaListener.onVideoCached (the video is ready to show);
//   with no position id: onAdFailed instead.
// - showAd(activity) once cached: onAdShow and onVideoStart at once; VIDEO_MILLIS later (the video
//   plays to its end): onVideoCompletion, onRewardVerify, onAdClose.
//   Before the video is cached, or a second time: onVideoError.
// Under Robolectric's paused looper a test runs the first steps with idle() and the end of the
// video with idleFor(VIDEO_MILLIS).
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoRewardVideoAd {
	// How long the stand-in's video plays.
	public static final long VIDEO_MILLIS = 15000;

	private final AdParams adParams;
	private final UnifiedVivoRewardVideoAdListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaListener mediaListener;
	private boolean cached;
	private boolean shown;

	public UnifiedVivoRewardVideoAd(Context context, AdParams adParams, UnifiedVivoRewardVideoAdListener listener) {
		this.adParams = adParams;
		this.listener = listener;
	}

	public void setMediaListener(MediaListener mediaListener) {
		this.mediaListener = mediaListener;
	}

	public void loadAd() {
		if (adParams == null || adParams.getPositionId() == null || adParams.getPositionId().length() == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailed(new VivoAdError(402, "no ad position id"));
				}
			});
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdReady();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				cached = true;
				if (mediaListener != null) {
					mediaListener.onVideoCached();
				}
			}
		});
	}

	public void showAd(Activity activity) {
		if (!cached || shown) {
			final String msg = shown ? "ad already shown" : "ad not ready";
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mediaListener != null) {
						mediaListener.onVideoError(new VivoAdError(403, msg));
					}
				}
			});
			return;
		}
		shown = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdShow();
				if (mediaListener != null) {
					mediaListener.onVideoStart();
				}
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mediaListener != null) {
					mediaListener.onVideoCompletion();
				}
				listener.onRewardVerify();
				listener.onAdClose();
			}
		}, VIDEO_MILLIS);
	}
}
