/*
 * Drives attachments the way a user reaches them: MainActivity's letter opens SentActivity, whose
 * img_photo popup takes, picks, previews and uploads a picture, and whose img_cidai opens
 * AudioRecordActivity. All tests share the standin Backend, so each uses its own openid and
 * restores any Backend setting it changes. The asserts show each upload costs 50 points: 300
 * becomes 250 after a photo and 200 after a recording.
 */
package com.alritra.shiguangyouju;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritra.shiguangyouju.c.CheckAttchement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import standin.Backend;

/** A photo and a voice recording, paid in points, uploaded and sent with the mail. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends AppTestSupport {
	private static final int UPLOAD = R.id.picture_selector_upload_picture_btn;
	/**
	 * Kept so a test can pause SentActivity while a camera, crop app or recorder would be in
	 * front. Resuming it afterwards lets the screen see files and serials written in the meantime.
	 */
	private ActivityController<SentActivity> sentCtl;
	private SentActivity sent;

	@Before
	public void publicFoldersInExternalStorage() {
		// as on a device, so that FileProvider's external-path covers Documents
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	/**
	 * Camera, then crop: the crop app reads the camera's output and writes Crop.jpg to Documents.
	 * The upload charges 50 of 300 points and deletes Crop.jpg, and the attachment list can then
	 * delete the photo.
	 */
	@Test
	public void photoTakenCroppedUploadedAndDeleted() throws Exception {
		openSent("oWX_att_photo", 300);
		menu(R.id.picture_selector_take_photo_btn);
		Intent camera = shadowOf(sent).getNextStartedActivityForResult().intent;
		// the camera app writes its photo, then the crop app writes Crop.jpg
		sentCtl.pause();
		// Written while SentActivity is paused and before the result arrives, as a camera app
		// would leave it.
		jpeg(docs("output_image.jpg"));
		shadowOf(sent).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = shadowOf(sent).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop app is pointed at the very Uri the camera was told to write to.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		assertEquals(Uri.fromFile(docs("Crop.jpg")), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		jpeg(docs("Crop.jpg"));
		sentCtl.resume();
		// The coloured photo icon marks a picture waiting to be uploaded; once uploaded it turns
		// to photo_nocolor.
		assertEquals(R.drawable.photo, icon(((ImageView) sent.findViewById(R.id.img_photo)).getDrawable()));

		menu(UPLOAD);
		// a slow server: the confirm tap returns at once, the charge waits for the server
		waitUntil(() -> latestDialogText().contains("确定上传"));
		// holdServer returns only after it owns the Backend lock, so the upload the click starts
		// waits about 2 s.
		Thread busy = holdServer(2000);
		click(DialogInterface.BUTTON_POSITIVE);
		// The holder is still sleeping, which proves the click returned before the server was free
		// and that the charge runs off the main thread.
		assertTrue(busy.isAlive());
		waitUntil(() -> latestDialogText().contains("上传图片附件成功"));
		String serial = CheckAttchement.checkhas_photo_attcheserial(sent);
		assertEquals("image", Backend.get().attachment(serial).kind);
		// 300 - 50 = 250, both on the server and in the copy BaseApplication keeps.
		assertEquals(250, Backend.get().user("oWX_att_photo").jifen);
		assertEquals(250, BaseApplication.M_USER_INFO.getJifen());
		// Crop.jpg is removed after a successful upload, so a later tap finds no picture left to
		// send.
		assertFalse(docs("Crop.jpg").exists());
		// the icons are set after the dialog is posted
		waitUntil(() -> icon(sent.findViewById(R.id.imbtn_attche).getBackground()) == R.drawable.huixingzhen_1);
		assertEquals(R.drawable.photo_nocolor, icon(((ImageView) sent.findViewById(R.id.img_photo)).getDrawable()));

		// imbtn_attche lists the uploaded photo only, and deletes it
		sent.findViewById(R.id.imbtn_attche).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		// With only a photo uploaded, the audio delete row is hidden.
		assertEquals(View.GONE, list.findViewById(R.id.tv_del_audioattche).getVisibility());
		list.findViewById(R.id.tv_del_photoattche).performClick();
		assertTrue(latestDialogText().contains("是否删除图片"));
		click(DialogInterface.BUTTON_POSITIVE);
		// Deletion finishes on a worker thread, so the serial is polled until it is gone.
		waitUntil(() -> CheckAttchement.checkhas_photo_attcheserial(sent) == null);
		// No attachment left gives huixingzhen_nocolor; one gives huixingzhen_1 and two give
		// huixingzhen_2.
		assertEquals(R.drawable.huixingzhen_nocolor, icon(sent.findViewById(R.id.imbtn_attche).getBackground()));
	}

	/**
	 * A gallery pick: the content Uri the gallery returns becomes the crop app's data, and the
	 * crop output is still Crop.jpg.
	 */
	@Test
	public void pickedPictureGoesToTheCropApp() {
		openSent(null, 0);
		menu(R.id.picture_selector_pick_picture_btn);
		Intent pick = shadowOf(sent).getNextStartedActivityForResult().intent;
		// a picture the gallery knows
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "7.jpg");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting into Robolectric's media store yields a content Uri like the one a gallery
		// returns.
		Uri picked = sent.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		shadowOf(sent).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(sent).getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());
		assertEquals(Uri.fromFile(docs("Crop.jpg")), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/**
	 * The preview shows Crop.jpg at its own size, 64 by 48, as jpeg writes it.
	 */
	@Test
	public void previewShowsCropJpg() throws Exception {
		openSent(null, 0);
		jpeg(docs("Crop.jpg"));
		menu(R.id.picture_selector_perview_picture_btn);
		Intent show = shadowOf(sent).getNextStartedActivity();
		PerviewPhotoActivity preview = Robolectric.buildActivity(PerviewPhotoActivity.class, show).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.img_cropphoto)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
	}

	/**
	 * Covers the refusals in order: logged out, no picture, too few points and too large a file.
	 * Then a retry reuses the serial already paid for, and a new photo after an upload asks before
	 * charging again.
	 */
	@Test
	public void photoRefusalsAndARetryWithThePaidSerial() throws Exception {
		openSent(null, 0);
		menu(UPLOAD);
		// Logged out, an upload tap shows the login dialog with the WeChat button instead of
		// uploading.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_wx));

		// The login happens after the screen opened, and the next tap already sees it.
		logIn("oWX_att_poor", 30);
		menu(UPLOAD);
		waitUntil(() -> latestDialogText().contains("请先拍照或选择照片"));

		// too few points: the charge prompt, nothing charged
		jpeg(docs("Crop.jpg"));
		menu(UPLOAD);
		// 30 points is below the 50 a photo costs, so confirming leads to the charge prompt
		// instead of an upload.
		confirmUpload("充值光年");
		click(DialogInterface.BUTTON_POSITIVE);
		Intent charge = shadowOf(sent).getNextStartedActivity();
		assertEquals(WebPayActivity.class.getName(), charge.getComponent().getClassName());
		assertTrue(charge.getStringExtra("urls").endsWith("/logic/charge_query.jsp?useropenid=oWX_att_poor"));
		assertEquals(30, Backend.get().user("oWX_att_poor").jifen);
		assertNull(CheckAttchement.checkhas_photo_uploadserial(sent));
		((EditText) sent.findViewById(R.id.edt_sendto)).setText("future@example.com");
		sent.findViewById(R.id.btn_sendmail).performClick();
		// A picture not yet uploaded stops the send with a prompt; the negative button stays on
		// the letter.
		assertTrue(latestDialogText().contains("检测到当前有附件未上传"));
		click(DialogInterface.BUTTON_NEGATIVE);

		// a photo over the size limit: 412, the paid serial is kept and the retry is not charged again
		Backend.get().user("oWX_att_poor").jifen = 100;
		// uploadLimit is shared Backend state. The finally block restores it even when an assert
		// fails, so other tests upload normally.
		int limit = Backend.get().uploadLimit;
		Backend.get().uploadLimit = 10;
		try {
			menu(UPLOAD);
			confirmUpload("上传文件过大");
		} finally {
			Backend.get().uploadLimit = limit;
		}
		// The refused upload keeps its paid serial, so the next tap uploads without asking or
		// charging.
		assertNotNull(CheckAttchement.checkhas_photo_uploadserial(sent));
		menu(UPLOAD);
		waitUntil(() -> latestDialogText().contains("上传图片附件成功"));
		// 100 - 50 = 50: only the first, refused attempt was charged.
		assertEquals(50, Backend.get().user("oWX_att_poor").jifen);

		// an uploaded photo: a new one costs again, and the user is asked first
		jpeg(docs("Crop.jpg"));
		menu(UPLOAD);
		// A fresh Crop.jpg after an upload brings a warning that another charge follows.
		assertTrue(latestDialogText().contains("重新上传图片需要再次扣除光年"));
	}

	/**
	 * A photo first, then a 3.5 s recording that is played back and uploaded while the server is
	 * busy. Finally a mail is sent carrying both serials.
	 */
	@Test
	public void voiceRecordedPlayedUploadedAndSentWithThePhoto() throws Exception {
		openSent("oWX_att_voice", 300);
		jpeg(docs("Crop.jpg"));
		menu(UPLOAD);
		confirmUpload("上传图片附件成功");
		String photo = CheckAttchement.checkhas_photo_attcheserial(sent);

		AudioRecordActivity rec = openRecorder();
		Button hold = rec.findViewById(R.id.btn_startrecord);
		// Pressing at y 300 starts recording, and the release height is measured from this y.
		touch(hold, MotionEvent.ACTION_DOWN, 300);
		MediaRecorder recorder = recorder(rec);
		// The recorder writes to the same path that recording() builds.
		assertEquals(recording().getPath(), shadowOf(recorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		// Advancing the looper 3.5 s runs the 100 ms level updates that refresh the elapsed time,
		// shown in whole seconds.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("录音时长：3 秒", text(rec, R.id.tv_showrecordtime));
		byte[] sound = "recorded AAC frames".getBytes("utf-8");
		// ShadowMediaRecorder writes no file, so the bytes a device would leave are written before
		// the release.
		leaveRecording(sound);
		// 300 - 290 = 10 px upward, under the 100 px that cancels, so the file is kept.
		touch(hold, MotionEvent.ACTION_UP, 290);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

		DataSource file = DataSource.toDataSource(recording().getPath());
		// ShadowMediaPlayer plays only sources it has media info for: here 3000 ms long, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(3000, 0));
		rec.findViewById(R.id.img_luyinji).performClick();
		// The player is read by reflection from the activity's mMediaPlayer field.
		MediaPlayer player = ReflectionHelpers.getField(rec, "mMediaPlayer");
		assertEquals(file, shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());

		rec.findViewById(R.id.btn_uploadaudio).performClick();
		waitUntil(() -> latestDialogText().contains("确定上传"));
		// the server is busy for a second: confirming returns at once, the charge waits on a worker thread
		holdServer(1000);
		click(DialogInterface.BUTTON_POSITIVE);
		// Still 250 right after the click, because the charge to 200 waits for the held server on
		// a worker thread.
		assertEquals(250, BaseApplication.M_USER_INFO.getJifen());
		waitUntil(() -> latestDialogText().contains("上传录音附件成功"));
		String voice = CheckAttchement.checkhas_audio_attcheserial(rec);
		// The server stored exactly the bytes left in the recording file.
		assertArrayEquals(sound, Backend.get().attachment(voice).data);
		assertEquals("audio", Backend.get().attachment(voice).kind);
		assertEquals(200, Backend.get().user("oWX_att_voice").jifen);
		// Waits until the upload button is enabled again before going back to the letter.
		waitUntil(() -> rec.findViewById(R.id.btn_uploadaudio).isEnabled());

		// back on the letter: both attachments go with the mail
		sentCtl.resume();
		// Two attachments give huixingzhen_2.
		assertEquals(R.drawable.huixingzhen_2, icon(sent.findViewById(R.id.imbtn_attche).getBackground()));
		((EditText) sent.findViewById(R.id.edt_sendto)).setText("future@example.com");
		sent.findViewById(R.id.btn_sendmail).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> latestDialogText().contains("发送成功"));
		Backend.Mail mail = Backend.get().mails().stream().filter(m -> m.sender.equals("oWX_att_voice")).findFirst().get();
		assertEquals(photo, mail.imageattche);
		assertEquals(voice, mail.audioattche);
		// The sent mail's id is recorded on the audio attachment, tying it to that mail.
		assertEquals(Integer.valueOf(mail.id), Backend.get().attachment(voice).mailId);
	}

	/**
	 * Recorder refusals and endings: not logged in, nothing recorded and too few points, then a
	 * slide-up cancel and the automatic stop at the time limit.
	 */
	@Test
	public void recordingCancelledStoppedAtTheLimitOrMissing() throws Exception {
		openSent(null, 0);
		AudioRecordActivity rec = openRecorder();
		rec.findViewById(R.id.btn_uploadaudio).performClick();
		assertTrue(latestDialogText().contains("您还没有登录"));
		logIn("oWX_att_silent", 300);
		rec.findViewById(R.id.btn_uploadaudio).performClick();
		waitUntil(() -> latestDialogText().contains("请先录音"));

		// too few points: the charge prompt opens the charge page, the button comes back
		leaveRecording(new byte[] {1, 2, 3});
		// 20 points is below the 50 a recording costs.
		Backend.get().user("oWX_att_silent").jifen = 20;
		rec.findViewById(R.id.btn_uploadaudio).performClick();
		confirmUpload("获取光年");
		// The button is enabled again while the charge prompt shows.
		assertTrue(rec.findViewById(R.id.btn_uploadaudio).isEnabled());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(rec).getNextStartedActivity().getStringExtra("urls").endsWith("charge_query.jsp?useropenid=oWX_att_silent"));
		assertEquals(20, Backend.get().user("oWX_att_silent").jifen);

		// sliding up over 100 px drops the recording
		Button hold = rec.findViewById(R.id.btn_startrecord);
		touch(hold, MotionEvent.ACTION_DOWN, 300);
		leaveRecording(new byte[] {1, 2, 3});
		// 300 - 150 = 150 px upward, more than 100, so the recording and its file are dropped.
		touch(hold, MotionEvent.ACTION_UP, 150);
		assertFalse(recording().exists());
		assertEquals("录音取消了", text(rec, R.id.tv_showrecordtime));

		// a recording stops by itself at 61 s
		touch(hold, MotionEvent.ACTION_DOWN, 300);
		MediaRecorder recorder = recorder(rec);
		// At 60 s the recorder is still running; by 61.5 s it has been released, so the limit lies
		// between the two.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals("录音达到最大时长", ShadowToast.getTextOfLatestToast());
	}

	// ---- the way there: MainActivity's letter opens SentActivity, behind the official-build check

	private void openSent(String openid, int jifen) {
		// The login comes before MainActivity starts, as the login screens would leave it.
		if (openid != null) {
			logIn(openid, jifen);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.edt_mailcontent)).setText("给十年后的自己：这封信带着一张照片和一段录音。");
		main.findViewById(R.id.btn_next).performClick();
		// btn_next makes the official-build check show its dialog from a worker thread. Waiting
		// for it keeps it from landing over a later test's dialogs. The intent btn_next started is
		// the one for SentActivity.
		waitUntil(() -> latestDialogText().contains("非官方软件"));
		sentCtl = Robolectric.buildActivity(SentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		sent = sentCtl.get();
	}

	/**
	 * A fixed nickname is enough; the tests check only openids and points.
	 */
	private static void logIn(String openid, int jifen) {
		logIn(openid, "寄信人", jifen);
	}

	/** SentActivity's img_cidai; the user has granted the recorder its permissions. */
	private AudioRecordActivity openRecorder() {
		sent.findViewById(R.id.img_cidai).performClick();
		Intent open = shadowOf(sent).getNextStartedActivity();
		// Paused as it would be behind the recorder, so the later resume() is a real return to the
		// letter.
		sentCtl.pause();
		// Granted before setup so the recorder screen has its permissions from the start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(AudioRecordActivity.class, open).setup().get();
	}

	private static MediaRecorder recorder(AudioRecordActivity rec) {
		// Reaches AudioRecoderUtils' mMediaRecorder, which is null once the recorder has been
		// released.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(rec, "mAudioRecoderUtils"), "mMediaRecorder");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The cost dialog after an upload tap: 确定上传, then what comes of it. */
	private static void confirmUpload(String outcome) {
		// Every upload first asks the user to confirm the cost.
		waitUntil(() -> latestDialogText().contains("确定上传"));
		click(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> latestDialogText().contains(outcome));
	}

	/** Keeps the server stand-in busy for ms on another thread. */
	private static Thread holdServer(long ms) throws InterruptedException {
		// The latch is released inside the synchronized block, so holdServer returns only once the
		// lock is taken.
		CountDownLatch held = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			// Server code that synchronizes on the Backend instance waits until this sleep ends.
			synchronized (Backend.get()) {
				held.countDown();
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		t.start();
		held.await();
		// Returned so a test can check the holder is still sleeping.
		return t;
	}

	private void menu(int button) {
		// The picture menu is a popup opened from img_photo, and the latest popup holds the
		// requested button.
		sent.findViewById(R.id.img_photo).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		// Idling runs whatever the button posted to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	private static void click(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Screens use framework or support AlertDialogs, which expose their buttons through
		// different classes.
		Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((android.support.v7.app.AlertDialog) d).getButton(which);
		b.performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Only y matters to the recorder button; x stays fixed at 10.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	private static int icon(Drawable d) {
		// The resource id a drawable was created from, so icons can be compared by id.
		return shadowOf(d).getCreatedFromResId();
	}

	private static File docs(String name) {
		// Documents is where the camera photo and Crop.jpg are written.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
	}

	/** What MediaRecorder leaves in the file AudioRecoderUtils names. */
	private static void leaveRecording(byte[] data) throws Exception {
		// The record folder may not exist yet.
		recording().getParentFile().mkdirs();
		Files.write(recording().toPath(), data);
	}

	private static File recording() {
		// The same path as AudioRecoderUtils' filePath.
		return new File(Environment.getExternalStorageDirectory() + "/record/output_audiorecord.aac");
	}

	/** A real 64x48 JPEG, as a camera or crop app leaves it. */
	private static void jpeg(File f) throws Exception {
		// Headless, so ImageIO can encode without a display.
		System.setProperty("java.awt.headless", "true");
		f.getParentFile().mkdirs();
		// A new BufferedImage is all black; only its size matters here.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}
}
