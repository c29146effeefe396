/*
 * A bound Service that owns one static MediaPlayer and drives it through the PlayMusicBinder that
 * onBind returns. Each bind creates a new binder, and its constructor replaces the static player.
 * Playback state is shared by writing PlayMusicActivity's static flags ISPLAY and ISPREPARED. On
 * completion, PlayMusicActivity.playtype decides whether the same track restarts or the activity
 * is asked for the next one.
 */
package com.alritra.shiguangyouju.c;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.alritra.shiguangyouju.PlayMusicActivity;
import com.alritra.shiguangyouju.m.IMusicPlay;
import com.alritra.shiguangyouju.m.PlayType;
import com.alritra.shiguangyouju.util.MyLog;

import java.io.IOException;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Because the field is static, the player made by the latest PlayMusicBinder is the one that
     * every binder and callback uses.
     */
    public static MediaPlayer mediaPlayer;
    private final String TAG = MusicService.class.getSimpleName();

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "MusicService绑定成功");
        return new PlayMusicBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "MusicService解绑成功");
        // The null check covers an unbind before any binder existed; stop() is called only while
        // playing, and release() follows either way.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "重新绑定MusicService");
        super.onRebind(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        PlayMusicActivity.ISPREPARED = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MyLog.Write(TAG, "播放完成");
        PlayMusicActivity.ISPLAY = false;
        PlayMusicActivity.ISPREPARED = false;

        // After completion the player is in the playback-completed state, where start() replays
        // from the beginning without a new prepare; the flags are then set back to true.
        if (PlayMusicActivity.playtype == PlayType.LOOP) {
            MyLog.Write("当前模式为循环状态，继续播放");
            mp.setOnCompletionListener(MusicService.this);
            mp.setOnPreparedListener(MusicService.this);
            mp.start();
            PlayMusicActivity.ISPLAY = true;
            PlayMusicActivity.ISPREPARED = true;
        } else {
            MyLog.Write("播放下一首");
            // Any other play type hands over to the activity's static get_nextmusic to choose what
            // plays next.
            PlayMusicActivity.get_nextmusic();
        }
    }

    /**
     * 实现IMusicPlay接口以播放歌曲
     */
    class PlayMusicBinder extends Binder implements IMusicPlay {
        public PlayMusicBinder() {
            mediaPlayer = new MediaPlayer();
        }

        @Override
        public void playMusic(String result) {
            try {
                // reset() returns the player to idle so setDataSource is allowed from any earlier
                // state; prepare() blocks until the source is ready. An IOException clears both
                // flags, so the activity sees neither playing nor prepared.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(result);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MusicService.this);
                mediaPlayer.setOnPreparedListener(MusicService.this);
                PlayMusicActivity.ISPLAY = true;
            } catch (IOException e) {
                PlayMusicActivity.ISPLAY = false;
                PlayMusicActivity.ISPREPARED = false;
                e.printStackTrace();
            }
        }

        @Override
        public void playMusic() {
            // Only logs and sets ISPLAY; the player is not touched.
            Log.e(TAG, "start play music");
            PlayMusicActivity.ISPLAY = true;
        }

        @Override
        public void pausedPlay() {
            mediaPlayer.pause();
            PlayMusicActivity.ISPLAY = false;
        }

        @Override
        public void continuePlay() {
            // Both listeners are registered again before start() resumes from the paused position.
            mediaPlayer.setOnCompletionListener(MusicService.this);
            mediaPlayer.setOnPreparedListener(MusicService.this);
            mediaPlayer.start();
            PlayMusicActivity.ISPLAY = true;
        }

        @Override
        public void stopPlay() {
            // A stopped player cannot start again until it is prepared again, which is why
            // ISPREPARED is cleared along with ISPLAY.
            mediaPlayer.stop();
            PlayMusicActivity.ISPLAY = false;
            PlayMusicActivity.ISPREPARED = false;
        }

        @Override
        public MediaPlayer getMediaPlayer() {
            return mediaPlayer;
        }
    }
}
