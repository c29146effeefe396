// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. Events of a splash ad.
package com.vivo.mobilead.unified.splash;

import android.view.View;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface UnifiedVivoSplashAdListener {
	// The ad's view, for the app to place on screen.
	void onAdReady(View view);

	void onAdFailed(VivoAdError error);

	void onAdShow();

	void onAdClick();

	void onAdSkip();

	void onAdTimeOver();
}
