// Stand-in for the vivo ad SDK (com.vivo.mobilead): own code, written from the app's calls; not the
// vendor's code. Events of an ad's video.
package com.vivo.mobilead.unified.base.callback;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface MediaListener {
	void onVideoCached();

	void onVideoStart();

	void onVideoPause();

	void onVideoPlay();

	void onVideoCompletion();

	void onVideoError(VivoAdError error);
}
