/*
 * Exercises PlayMusicActivity under Robolectric against the Backend server. Each test resets the
 * server and the activity's static flags, logs a user in, and starts the screen with MusicService
 * bound. It then drives list rows, cost and confirm dialogs, and the MediaPlayer that MusicService
 * holds in a static field. Rows and name labels are found by view tags built from track serials,
 * and a downloaded track is expected as serial plus ".dat" in the app's files directory. Static
 * state carries from step to step and from test to test, so the @Before reset has to run first.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alritra.shiguangyouju.c.MusicService;
import com.alritra.shiguangyouju.m.MusicInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

/** PlayMusicActivity (started by the host) lists, buys, downloads and plays music. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestSupport {
	/**
	 * PRESET1 is the track behind the img_pl01 button; TRACK3 and TRACK4 appear as list rows; all
	 * three are serials the server knows.
	 */
	private static final String PRESET1 = "JKNVJAWE7F7834GALK";
	private static final String TRACK3 = "QWEPOI2837HFNVBXZM";
	private static final String TRACK4 = "ZXCVBN5678LKJHGFDS";
	private static final String OPENID = "oWX_music_0001";
	/**
	 * Every track is registered with this length, so idling the main looper for 500 ms plays a
	 * track to its end and fires the completion that picks what plays next.
	 */
	private static final int TRACK_MS = 500;

	/**
	 * Replaced by each call to start(), so the helpers always act on the latest screen.
	 */
	private PlayMusicActivity act;

	/**
	 * Runs before every test, because PlayMusicActivity keeps its flags in static fields that
	 * would otherwise leak from the previous test.
	 */
	@Before
	public void freshProcess() throws Exception {
		Backend.get().reset();
		// A new process: the static flag that skips a second fetch is set again, nothing plays.
		Field f = PlayMusicActivity.class.getDeclaredField("refresh_musiclist");
		f.setAccessible(true);
		f.set(null, true);
		PlayMusicActivity.ISPLAY = false;
		PlayMusicActivity.ISPREPARED = false;
	}

	/**
	 * Worked points: 300 minus 80 for the list track leaves 220, then minus 100 for the preset
	 * leaves 120, on the server and in the app's user info alike.
	 */
	@Test
	public void buyListTrackAndPresetTrackThenPlay() throws Exception {
		Backend.User u = login(300);
		open(4);
		View row = row(TRACK3);
		buy(row);
		// The row is disabled while its download runs; waiting for both re-enabling and the toast
		// means the file is complete.
		waitUntil(() -> row.isEnabled() && "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		// The saved file must hold exactly the bytes the server serves for that serial.
		assertArrayEquals(Backend.get().track(TRACK3).data, Files.readAllBytes(file(TRACK3).toPath()));
		assertEquals(300 - 80, u.jifen);
		assertEquals(220, BaseApplication.M_USER_INFO.getJifen());
		assertTrue(u.music.contains(TRACK3));
		play(row, TRACK3);

		View preset = act.findViewById(R.id.img_pl01);
		buy(preset);
		waitUntil(() -> preset.isEnabled());
		assertTrue(file(PRESET1).exists());
		assertEquals(220 - 100, u.jifen);
		play(preset, PRESET1);
		assertEquals(PRESET1, PlayMusicActivity.currentmusic.getMusic_serial());
	}

	/**
	 * The expected order string lists the first three characters of each serial, with "+" when the
	 * entry is marked downloaded. The two saved entries keep their order at the front, and the
	 * server's remaining tracks follow.
	 */
	@Test
	public void savedListMergedWithServerListAndDownloads() {
		login(300).music.add(TRACK4);
		List<MusicInfo> saved = Arrays.asList(new MusicInfo(TRACK4, "未来来信", "", 4, false),
				new MusicInfo("OLD000000000000001", "旧曲", "已下架", 9, false));
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("musicarray", Context.MODE_PRIVATE);
		// commit() rather than apply() so the prefs are written before the screen reads them.
		prefs.edit().putString("musicarrayList", new Gson().toJson(saved)).commit();
		open(5);
		StringBuilder order = new StringBuilder();
		for (MusicInfo mi : PlayMusicActivity.al_musiclist) {
			order.append(mi.getMusic_serial(), 0, 3).append(mi.isDowned() ? "+ " : " ");
		}
		assertEquals("ZXC+ OLD JKN BNI QWE ", order.toString());
		// The owned track's name is drawn blue; a track the user has not bought stays white.
		assertEquals(act.getResources().getColor(R.color.music_list_blue), name(TRACK4).getCurrentTextColor());
		assertEquals(act.getResources().getColor(R.color.white), name(TRACK3).getCurrentTextColor());
		// The merged list is written back under the same key: 2 saved plus 3 server-only tracks
		// gives 5, with the owned track first.
		List<MusicInfo> back = new Gson().fromJson(prefs.getString("musicarrayList", ""), new TypeToken<List<MusicInfo>>() {
		}.getType());
		assertEquals(5, back.size());
		assertTrue(back.get(0).isDowned());

		// a saved track the server no longer has
		next(() -> row("OLD000000000000001").performClick());
		assertTrue(latestDialogText().contains("没有找到数据"));
	}

	@Test
	public void pauseContinueNextLoopStopAndExit() throws Exception {
		Backend.User u = login(300);
		for (String s : new String[] {TRACK3, TRACK4}) {
			// bought and downloaded on an earlier run
			u.music.add(s);
			Files.write(file(s).toPath(), Backend.get().track(s).data);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(s).getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		}
		open(4);
		play(row(TRACK3), TRACK3);
		// Kept for the later state checks, which expect MusicService to reuse this one player
		// instance across tracks.
		ShadowMediaPlayer p = shadowOf(MusicService.mediaPlayer);
		// Running the queued main-looper work delivers the prepared callback, which the pause
		// button needs.
		shadowOf(Looper.getMainLooper()).idle(); // the player reports prepared

		View pause = act.findViewById(R.id.bt_paused_continue);
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, p.getState());
		pause.performClick();
		assertPlaying(TRACK3);

		// list mode: the next downloaded track follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
		assertPlaying(TRACK4);
		// One tap switches to single-track loop, so the next completion restarts TRACK4 rather
		// than advancing.
		act.findViewById(R.id.btn_playtype).performClick();
		assertEquals("单曲循环", ((TextView) act.findViewById(R.id.btn_playtype)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
		assertPlaying(TRACK4);

		// Stop clears the playing flag and the current track's serial.
		act.findViewById(R.id.bt_stop).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, p.getState());
		assertFalse(PlayMusicActivity.ISPLAY);
		assertEquals(null, PlayMusicActivity.currentmusic.getMusic_serial());

		// Back while playing: the exit dialog; 确定 stops and goes to the main screen
		play(row(TRACK3), TRACK3);
		// Wrapped in next() because the back key only shows a dialog; the screen does not close at
		// once.
		next(() -> act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(latestDialogText().contains("确定要关闭音乐播放？"));
		// In this dialog the negative button is the confirming one: it stops the player and starts
		// MainActivity.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ShadowMediaPlayer.State.STOPPED, p.getState());
		assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each step shows its own refusal: no login, too few points, and a download refused for the
	 * wrong user type.
	 */
	@Test
	public void notLoggedInTooFewPointsAndRefusedDownload() {
		open(4);
		next(() -> row(TRACK3).performClick());
		assertTrue(latestDialogText().contains("您还没有登录"));

		// With 100 points, buying TRACK4 ends in the not-enough-points dialog, whose positive
		// button opens the charge page for this openid.
		Backend.User u = login(100);
		buy(row(TRACK4));
		waitUntil(() -> latestDialogText().contains("充值光年"));
		assertTrue(latestDialogText().contains("光年不足"));
		press(DialogInterface.BUTTON_POSITIVE);
		Intent charge = shadowOf(act).getNextStartedActivity();
		assertEquals(WebPayActivity.class.getName(), charge.getComponent().getClassName());
		assertEquals("https://server.example/FutureMail/logic/charge_query.jsp?useropenid=" + OPENID, charge.getStringExtra("urls"));

		// the download URL serves only the user the ticket was issued to (openid and type)
		BaseApplication.M_USER_INFO.setUsertype("QQ");
		// The purchase is confirmed, but the download is refused: no file is written and the
		// server does not record the track as bought.
		buy(row(TRACK3));
		waitUntil(() -> "下载资源失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file(TRACK3).exists());
		assertFalse(u.music.contains(TRACK3));
	}

	/**
	 * Merged size: 21 saved entries (TRACK3 and 20 fillers), plus 3 server tracks not among them,
	 * gives 24 rows.
	 */
	@Test
	public void longListMergedOnTheUiThreadPlayAndStopWithRowsScrolledOff() throws Exception {
		Backend.User u = login(300);
		List<MusicInfo> saved = new ArrayList<>();
		saved.add(new MusicInfo(TRACK3, "第三首", "", 3, true));
		for (int i = 10; i < 30; i++) {
			saved.add(new MusicInfo("FILLER0000000000" + i, "曲" + i, "", i, false));
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("musicarray", Context.MODE_PRIVATE).edit()
				.putString("musicarrayList", new Gson().toJson(saved)).commit();
		for (String s : new String[] {TRACK3, TRACK4}) {
			u.music.add(s);
			Files.write(file(s).toPath(), Backend.get().track(s).data);
		}
		// A one-element array, so the lambda-free anonymous subclass below can set a flag the test
		// reads later.
		boolean[] offUi = {false};
		// Holding the server's lock keeps the fetch from finishing until the list has been swapped
		// for the recording subclass.
		synchronized (Backend.get()) { // the list fetch waits for the server until the list is watched
			start();
			// Copies the current entries and flags any add() made off the main thread, which would
			// mean the merge ran on a worker.
			PlayMusicActivity.al_musiclist = new ArrayList<MusicInfo>(PlayMusicActivity.al_musiclist) {
				@Override
				public boolean add(MusicInfo m) {
					offUi[0] |= Looper.myLooper() != Looper.getMainLooper();
					return super.add(m);
				}
			};
		}
		ListView lv = act.findViewById(R.id.lv_musiclist);
		// getCount() counts adapter items; only a few of them have row views at a time.
		waitUntil(() -> lv.getCount() == 24);
		assertFalse(offUi[0]);

		// the playing row scrolled off: another track plays, then stop
		scroll(lv, 0);
		play(row(TRACK3), TRACK3);
		scroll(lv, 23);
		play(row(TRACK4), TRACK4);
		scroll(lv, 0);
		act.findViewById(R.id.bt_stop).performClick();
		assertFalse(PlayMusicActivity.ISPLAY);
		assertEquals(null, PlayMusicActivity.currentmusic.getMusic_serial());
	}

	private static void scroll(ListView lv, int position) {
		// The 20 ms idle lets layout run so the selected row's view is created.
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private Backend.User login(int jifen) {
		return logIn(OPENID, "听歌的人", jifen);
	}

	/** Starts the screen and waits for the list's rows. */
	private void open(int rows) {
		// getChildCount() counts the row views laid out, not adapter items, so rows is the number
		// expected on screen. The looper is idled 20 ms on each poll so the fetch results can
		// reach the list.
		start();
		ListView lv = act.findViewById(R.id.lv_musiclist);
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return lv.getChildCount() == rows;
		});
	}

	/** The host binds MusicService and starts PlayMusicActivity (storage granted). */
	private void start() {
		Application app = RuntimeEnvironment.getApplication();
		// The storage permission is granted before the activity is created, which downloading to
		// files needs.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent bind = new Intent(app, MusicService.class);
		// bindService from the activity is wired to the binder of a real MusicService built here,
		// so playback goes through that service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MusicService.class),
				Robolectric.buildService(MusicService.class).create().get().onBind(bind));
		// setup() runs create, start and resume, which starts the list fetch.
		act = Robolectric.buildActivity(PlayMusicActivity.class).setup().get();
	}

	private View row(String serial) {
		return act.findViewById(R.id.lv_musiclist).findViewWithTag(serial);
	}

	private File file(String serial) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), serial + ".dat");
	}

	private TextView name(String serial) {
		return act.findViewById(R.id.lv_musiclist).findViewWithTag("name_" + serial);
	}

	/** Runs action and waits for the dialog it brings. */
	private static void next(Runnable action) {
		// The test compares dialog identity, so it ends only when a new dialog appears, not when
		// an old one is still showing.
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before);
	}

	/** Taps a button of the latest dialog (its handler runs on the main looper). */
	private static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs the button's handler and whatever it posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps v and confirms the cost dialog. */
	private void buy(View v) {
		next(v::performClick);
		assertTrue(latestDialogText().contains("下载音乐需要使用光年"));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The track's bytes are the host's media; tapping v plays them through MusicService. */
	private void play(View v, String serial) {
		// ShadowMediaPlayer needs media info for a data source before playing it; registering it
		// here gives the file a length of TRACK_MS.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(serial).getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		v.performClick();
		assertPlaying(serial);
	}

	private void assertPlaying(String serial) {
		ShadowMediaPlayer p = shadowOf(MusicService.mediaPlayer);
		// The player must have this track's file as its source, be started, and the activity flag
		// must agree.
		assertEquals(DataSource.toDataSource(file(serial).getPath()), p.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		assertTrue(PlayMusicActivity.ISPLAY);
	}
}
