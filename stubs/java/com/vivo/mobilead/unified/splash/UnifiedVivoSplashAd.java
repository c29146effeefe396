// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. A splash ad, answered on the main looper:
// - loadAd(): onAdReady with a plain View (solid colour, filling its parent); with no position id:
//   onAdFailed instead.
// - when the app has put that view on screen (attached to a window): onAdShow.
// - a tap on the view: onAdSkip (once).
// - SPLASH_MILLIS after onAdShow, unless skipped: onAdTimeOver (the countdown ended; no skip after).
// destroy() drops what is still pending; a destroyed ad reports nothing more.
package com.vivo.mobilead.unified.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoSplashAd {
	// How long the stand-in's splash ad counts down.
	public static final long SPLASH_MILLIS = 5000;

	private final Activity activity;
	private final UnifiedVivoSplashAdListener listener;
	private final AdParams adParams;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean destroyed;
	private boolean shown;
	private boolean skipped;

	public UnifiedVivoSplashAd(Activity activity, UnifiedVivoSplashAdListener listener, AdParams adParams) {
		this.activity = activity;
		this.listener = listener;
		this.adParams = adParams;
	}

	public void loadAd() {
		if (adParams == null || adParams.getPositionId() == null || adParams.getPositionId().length() == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						listener.onAdFailed(new VivoAdError(402, "no ad position id"));
					}
				}
			});
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				View view = new View(activity);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view.setBackgroundColor(Color.rgb(0x30, 0x50, 0x90));
				view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						if (!destroyed && !shown) {
							shown = true;
							listener.onAdShow();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!destroyed && !skipped) {
										skipped = true;
										listener.onAdTimeOver();
									}
								}
							}, SPLASH_MILLIS);
						}
					}

					@Override
					public void onViewDetachedFromWindow(View v) {
					}
				});
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!destroyed && !skipped) {
							skipped = true;
							listener.onAdSkip();
						}
					}
				});
				listener.onAdReady(view);
			}
		});
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
