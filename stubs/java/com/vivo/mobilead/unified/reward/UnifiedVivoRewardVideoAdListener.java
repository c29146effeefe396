// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. Events of a reward video ad.
package com.vivo.mobilead.unified.reward;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface UnifiedVivoRewardVideoAdListener {
	void onAdReady();

	void onAdFailed(VivoAdError error);

	void onAdClick();

	void onAdShow();

	void onAdClose();

	void onRewardVerify();
}
