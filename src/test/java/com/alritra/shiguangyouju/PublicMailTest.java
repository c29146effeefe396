/*
 * Tests the public-mail flow: AboutActivity's img_email starts PublicMailActivity, a row opens
 * ShowMailContentActivity, and from there CommentMailActivity is reached. Mails enter the server
 * either through the real send screens (writerSends) or directly through Backend. Each started
 * activity is rebuilt from the intent the previous screen recorded, because Robolectric does not
 * launch it by itself. The server is reset before each test, and the mail list is also read back
 * from the static PublicMailActivity.al_pbmails.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alritra.shiguangyouju.m.PublicMailEntity;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Fetch the public mails of other users, read, like and comment on one. */
@RunWith(RobolectricTestRunner.class)
public class PublicMailTest extends AppTestSupport {
	static final String FIRST = "第一封公开信：十年后的我，还记得今天的晚霞吗？";
	static final String SECOND = "第二封公开信：愿你走过的路都有星光相伴，一直向前。";

	@Before
	public void emptyServer() {
		Backend.get().reset();
	}

	@Test
	public void publicMailsOfOtherUsersAreListed() {
		// The writer sends three letters; only the two public ones reach other users.
		SendMailTest.logIn("oWriter0001");
		writerSends(FIRST, true);
		writerSends(SECOND, true);
		writerSends("一封不公开的信，只写给未来的自己，别人看不到。", false);
		SendMailTest.logIn("oReader0001");
		PublicMailActivity list = fetch(Robolectric.setupActivity(AboutActivity.class));
		// Two new public mails; the private letter is not counted.
		assertEquals("收到 2 封新的公开信", ShadowToast.getTextOfLatestToast());

		// lin_all's first child is not a mail row (rowOf starts at 1), so two mails give three
		// children.
		assertEquals(1 + 2, ((ViewGroup) list.findViewById(R.id.lin_all)).getChildCount());
		// The first two mails on the server are the public ones, sent first.
		for (Backend.Mail m : Backend.get().mails().subList(0, 2)) {
			View row = rowOf(list, m.content);
			String t = m.sendtime;
			// The date is cut from sendtime by position, e.g. "2027-03-01 08:00:00" becomes
			// 寄出时间：2027年03月01日.
			assertEquals("寄出时间：" + t.substring(0, 4) + "年" + t.substring(5, 7) + "月" + t.substring(8, 10) + "日",
					((TextView) row.findViewById(R.id.tv_sendtime)).getText().toString());
			// Unread mails show the img_new marker.
			assertEquals(View.VISIBLE, row.findViewById(R.id.img_new).getVisibility());
		}
	}

	@Test
	public void aMailIsReadLikedAndCommentedOn() {
		Backend.Mail m = publicMail(FIRST);
		SendMailTest.logIn("oReader0001");
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		ShowMailContentActivity show = open(fetch(about), FIRST);

		Button like = show.findViewById(R.id.imgbtn_likemail);
		like.performClick();
		// The icon changes only after the server answers, hence the wait on the background's
		// resource id.
		waitUntil(() -> shadowOf(like.getBackground()).getCreatedFromResId() == R.drawable.likemail_full_50px);
		assertFalse(like.isEnabled());
		// The like is stored once on the server, and the button is disabled.
		assertEquals(1, Backend.get().mails().get(0).likes.size());

		show.findViewById(R.id.imgbtn_commentmail).performClick();
		CommentMailActivity comment = Robolectric.buildActivity(CommentMailActivity.class,
				SendMailTest.started(show, CommentMailActivity.class)).setup().get();
		String url = shadowOf((WebView) comment.findViewById(R.id.webview)).getLastLoadedUrl();
		// the ticket the stand-in issued for the comment
		assertTrue(url, url.matches(Pattern.quote(m.commentLink + "?user_openid=oReader0001&user_type=WX&mailid=" + m.id)
				+ "&ticket=TK[0-9A-F]{24}"));

		// opened again, a liked mail shows the filled icon and cannot be liked twice
		Button again = open(fetch(about), FIRST).findViewById(R.id.imgbtn_likemail);
		assertEquals(R.drawable.likemail_full_50px, shadowOf(again.getBackground()).getCreatedFromResId());
		assertFalse(again.isEnabled());
	}

	@Test
	public void aReadMailComesBackAmongTheReadOnes() {
		// After FIRST is read, the next fetch returns it at index 0 with isread set, and only the
		// unread SECOND keeps its marker.
		Backend.Mail read = publicMail(FIRST);
		publicMail(SECOND);
		SendMailTest.logIn("oReader0001");
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		open(fetch(about), FIRST);

		PublicMailActivity again = fetch(about);
		assertEquals(read.id, PublicMailActivity.al_pbmails.get(0).getMailid());
		assertTrue(PublicMailActivity.al_pbmails.get(0).getIsread());
		assertEquals(View.INVISIBLE, rowOf(again, FIRST).findViewById(R.id.img_new).getVisibility());
		assertEquals(View.VISIBLE, rowOf(again, SECOND).findViewById(R.id.img_new).getVisibility());
	}

	@Test
	public void notLoggedInOrRefusedByTheServer() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.img_email).performClick();
		// Logged out, the tap shows the login chooser, recognised by its img_wx view.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_wx));

		// a login the server no longer knows: its message, and the login is dropped
		BaseApplication.M_USER_INFO.setUsertype("WX");
		BaseApplication.M_USER_INFO.setUseropenid("oGone0001");
		about.findViewById(R.id.img_email).performClick();
		waitUntil(() -> "用户不存在，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
		assertNull(shadowOf(about).peekNextStartedActivity());
	}

	@Test
	public void openedLoggedOutItClosesAndReadsNothing() throws Exception {
		// Any crash on a background thread is caught in crash[0] instead of killing the run; the
		// old handler is restored in finally.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			PublicMailEntity mail = new PublicMailEntity();
			mail.setMailid(publicMail(FIRST).id);
			ShowMailContentActivity show = Robolectric.buildActivity(ShowMailContentActivity.class,
					new Intent().putExtra("pbmailentity", mail)).setup().get();
			// Opened with no login, the screen finishes at once; the one-second sleep gives any
			// request it had started time to fail.
			assertTrue(show.isFinishing());
			Thread.sleep(1000);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	/** The writer (logged in) sends a letter through MainActivity and SentActivity. */
	private static void writerSends(String letter, boolean ispublic) {
		// Goes through MainActivity and SentActivity as a user would, with a one-month period,
		// then confirms the success dialog.
		SendMailTest.send(SendMailTest.openSent(letter), "future.me@example.com", R.id.btn_1m, ispublic);
		waitUntil(() -> latestDialogText().contains("发送成功"));
		SendMailTest.press(DialogInterface.BUTTON_POSITIVE);
	}

	private static Backend.Mail publicMail(String content) {
		// The writer is added each time so a mail can be inserted without sending it through the
		// app.
		Backend.get().addUser("oWriter0001", "WX", "写信人", 300);
		return Backend.get().addMail("oWriter0001", "future.me@example.com", "2027-03-01 08:00:00", true, content);
	}

	/** Taps img_email and opens the list AboutActivity starts. */
	private static PublicMailActivity fetch(AboutActivity about) {
		about.findViewById(R.id.img_email).performClick();
		Intent intent = SendMailTest.started(about, PublicMailActivity.class);
		// Lets the list screen's main-thread work run before it is built from the recorded intent.
		SendMailTest.idle();
		return Robolectric.buildActivity(PublicMailActivity.class, intent).setup().get();
	}

	/** Taps the mail's row and waits until the opened mail shows its text. */
	private static ShowMailContentActivity open(PublicMailActivity list, String content) {
		// The row's tap only records an intent; the content screen is built from it and waited on
		// until the server's text arrives.
		rowOf(list, content).performClick();
		ShowMailContentActivity show = Robolectric.buildActivity(ShowMailContentActivity.class,
				SendMailTest.started(list, ShowMailContentActivity.class)).setup().get();
		TextView text = show.findViewById(R.id.tv_showmailcontent);
		waitUntil(() -> content.equals(text.getText().toString()));
		return show;
	}

	private static View rowOf(PublicMailActivity list, String content) {
		ViewGroup all = list.findViewById(R.id.lin_all);
		for (int i = 1; i < all.getChildCount(); i++) {
			View row = all.getChildAt(i);
			// tv_content shows the text with four leading spaces; no match fails the test with an
			// AssertionError.
			if (("    " + content).equals(((TextView) row.findViewById(R.id.tv_content)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row for " + content);
	}
}
