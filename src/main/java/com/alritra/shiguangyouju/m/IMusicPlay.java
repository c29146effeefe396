/*
 * Declares a music playback contract: start by default or from a named asset, pause, resume and
 * stop, and expose the underlying MediaPlayer.
 */
package com.alritra.shiguangyouju.m;

import android.media.MediaPlayer;

public interface IMusicPlay {
    void playMusic();
    MediaPlayer getMediaPlayer();
    void playMusic(String assetsname);
    void continuePlay();
    void pausedPlay();
    void stopPlay();
}
