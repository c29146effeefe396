package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import standin.Backend;

/** Send a time mail from SentActivity, as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SendMailTest extends AppTestSupport {
	static final String LETTER = "这是一封写给未来的信，希望那时的你一切都好，平安喜乐。";

	@Before
	public void emptyServer() {
		Backend.get().reset();
	}

	@Test
	public void mailWithAPeriodIsSentAndStored() {
		logIn("oSender0001");
		SentActivity sent = openSent(LETTER);
		LocalDate today = LocalDate.now();
		send(sent, "future.me@example.com", R.id.btn_12m, true);
		waitUntil(() -> latestDialogText().contains("发送成功"));

		Backend.Mail m = Backend.get().mails().get(0);
		assertEquals("future.me@example.com", m.recipient);
		assertEquals("oSender0001", m.sender);
		assertEquals(LETTER, m.content);
		assertTrue(m.ispublic);
		String day = m.sendtime.substring(0, 10);
		assertTrue(m.sendtime, day.equals(today.plusDays(365).toString()) || day.equals(LocalDate.now().plusDays(365).toString()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(sent.isFinishing());
	}

	@Test
	public void aPickedDateIsTheSendTime() {
		logIn("oSender0002");
		SentActivity sent = openSent(LETTER);
		sent.findViewById(R.id.btn_xxm).performClick();
		LocalDate day = LocalDate.now().plusDays(40);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(day.toString(), ((Button) sent.findViewById(R.id.btn_xxm)).getText().toString());

		send(sent, "future.me@example.com", 0, false);
		waitUntil(() -> latestDialogText().contains("发送成功"));
		Backend.Mail m = Backend.get().mails().get(0);
		assertEquals(day.toString(), m.sendtime);
		assertFalse(m.ispublic);
	}

	@Test
	public void eachFaultGetsItsOwnMessage() {
		SentActivity sent = openSent(LETTER);
		Button sendmail = sent.findViewById(R.id.btn_sendmail);
		// the custom period with no date picked: refused on the first tap
		sent.findViewById(R.id.btn_xxm).performClick();
		ShadowDialog.getLatestDialog().cancel();
		sendmail.performClick();
		idle();
		assertTrue(latestDialogText().contains("未设置发送时间"));

		((EditText) sent.findViewById(R.id.edt_sendto)).setText("future.me@");
		sent.findViewById(R.id.btn_1m).performClick();
		sendmail.performClick();
		assertTrue(latestDialogText().contains("email 地址格式不正确"));

		// not logged in: the login chooser
		((EditText) sent.findViewById(R.id.edt_sendto)).setText("future.me@example.com");
		sendmail.performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_wx));

		// an address the app lets through and the server refuses
		logIn("oSender0003");
		send(sent, "future.me@[10.0.0.1]", R.id.btn_1m, false);
		waitUntil(() -> latestDialogText().contains("发送失败"));
		assertTrue(latestDialogText().contains("收件地址格式不正确"));
		assertTrue(sendmail.isEnabled());
		assertTrue(Backend.get().mails().isEmpty());
		assertFalse(sent.isFinishing());
	}

	/** A user as the login screens leave BaseApplication.M_USER_INFO, known to the server. */
	static void logIn(String openid) {
		Backend.User u = logIn(openid, "用户" + openid, 300);
		u.headurl = "https://www.mailserver.example/FutureMail/headimg/wx_" + openid + ".png";
		BaseApplication.M_USER_INFO.setHeadurl(u.headurl);
	}

	/** Writes the letter on the main screen (once its official-build check has run) and goes on. */
	static SentActivity openSent(String letter) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> latestDialogText().contains("非官方软件"));
		((EditText) main.findViewById(R.id.edt_mailcontent)).setText(letter);
		main.findViewById(R.id.btn_next).performClick();
		return Robolectric.buildActivity(SentActivity.class, started(main, SentActivity.class)).setup().get();
	}

	/** Waits for the app to start cls (started activities are recorded app-wide; others are passed over). */
	static Intent started(Activity from, Class<?> cls) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Addresses the letter, taps the period (0: keep the current one) and the public box, sends and confirms. */
	static void send(SentActivity sent, String address, int periodId, boolean ispublic) {
		((EditText) sent.findViewById(R.id.edt_sendto)).setText(address);
		if (periodId != 0) {
			sent.findViewById(periodId).performClick();
		}
		if (ispublic) {
			sent.findViewById(R.id.cb_ispublic).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
		}
		sent.findViewById(R.id.btn_sendmail).performClick();
		assertTrue(latestDialogText().contains(address));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a button of the latest dialog (framework or support AlertDialog). */
	static void press(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((android.support.v7.app.AlertDialog) d).getButton(which);
		b.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
