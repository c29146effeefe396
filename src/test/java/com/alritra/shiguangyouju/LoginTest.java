/*
 * Exercises the WeChat and QQ login screens against a Backend that is reset before each test.
 * chooseLogin taps a trigger and a choice in the login chooser and returns the started intent.
 * wxLogin and qqLogin tick the privacy checkbox, tap login and wait for the shared
 * BaseApplication.M_USER_INFO to take that user type. State carries across screens through that
 * static user, the "userdata" and "qquserdata" preferences and the Robolectric dialog and toast
 * records. Some steps hold the Backend's monitor to keep the server from answering while the
 * screen's state in between is checked.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritra.shiguangyouju.m.UserInfoEntity;
import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.connect.UserInfo;
import com.tencent.qqsdk.QQEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Log in and out with WeChat and QQ, join the planet, share, agreement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {
	/**
	 * Toast shown when a saved QQ login is missing or older than three hours by the server's
	 * clock.
	 */
	private static final String EXPIRED = "登录已过期，请重新登录";

	@Before
	public void freshServer() {
		// Clears users and spent WeChat codes, so one test's logins cannot satisfy or block
		// another's.
		Backend.get().reset();
	}

	@Test
	public void weChatLoginFromTheChooserFillsTheUserAndLogsOut() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent reply = chooseLogin(main.findViewById(R.id.img_chatbot), R.id.img_wx);
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		ImageView head = wx.findViewById(R.id.img_headurl);
		// The placeholder drawable is kept, so a loaded head picture can be detected later as a
		// change of drawable object.
		Drawable noHead = head.getDrawable();

		// With the agreement not accepted, the tap only raises the agreement dialog and the user
		// stays empty.
		wx.findViewById(R.id.btn_wx_login).performClick();
		assertTrue(latestDialogText().contains("您必须同意《用户隐私数据使用协议》"));
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
		wx.findViewById(R.id.tv_lookdataprivacy).performClick();
		// Agreeing in the dialog opened from the agreement link counts as acceptance, so the next
		// tap logs in.
		clickInDialog("同意");
		wx.findViewById(R.id.btn_wx_login).performClick();
		TextView name = wx.findViewById(R.id.tv_wx_username);
		waitUntil(() -> "WX".equals(BaseApplication.M_USER_INFO.getUsertype())
				&& name.getText().toString().equals(BaseApplication.M_USER_INFO.getUsernickname())
				&& head.getDrawable() != noHead);
		// wxOpenid is the openid the Backend handed out for this WeChat login.
		Backend.User u = Backend.get().user(Backend.get().wxOpenid);
		assertEquals(u.openid, BaseApplication.M_USER_INFO.getUseropenid());
		assertEquals(u.nickname, name.getText().toString());
		assertEquals(u.headurl, BaseApplication.M_USER_INFO.getHeadurl());

		wx.findViewById(R.id.btn_charge_query).performClick();
		assertEquals("https://www.mailserver.example/FutureMail/logic/charge_query.jsp?useropenid=" + u.openid,
				nextStarted(WebPayActivity.class).getStringExtra("urls"));

		wx.findViewById(R.id.btn_wx_logout).performClick();
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
		assertNull(BaseApplication.M_USER_INFO.getUsertype());
		// Logout empties the "userdata" preferences as well as the in-memory user.
		assertTrue(wx.getSharedPreferences("userdata", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals("已退出登录", name.getText().toString());

		// the same WeChat reply delivered again: its code is spent, the server refuses it and the screen starts over
		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		again.findViewById(R.id.cb_dataprivacy).performClick();
		again.findViewById(R.id.btn_wx_login).performClick();
		waitUntil(again::isFinishing);
		// The screen restarts itself with an intent that carries no extras.
		assertNull(nextStarted(WXEntryActivity.class).getExtras());
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
	}

	@Test
	public void deregisterRemovesTheUserAtTheServer() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WXEntryActivity wx = wxLogin(chooseLogin(about.findViewById(R.id.img_email), R.id.img_wx));
		// Deregisters the WeChat account first. The QQ account follows, so both paths reach the
		// same server removal.
		deregister(wx);

		wx.findViewById(R.id.btn_user_unactive).performClick();
		assertTrue(latestDialogText().contains("您还没有登录"));
		// The dialog record is reset so that the second check reads a new dialog, not the first
		// one again.
		ShadowDialog.reset();
		wx.findViewById(R.id.btn_charge_query).performClick();
		assertTrue(latestDialogText().contains("您还没有登录"));

		deregister(qqLogin(chooseLogin(about.findViewById(R.id.img_email), R.id.img_qq)));
	}

	/** Confirms deregistration; the screen goes on while the server has not yet answered. */
	private static void deregister(Activity screen) {
		// The openid is captured before deregistering, because the screen clears it from
		// M_USER_INFO once the server answers.
		String openid = BaseApplication.M_USER_INFO.getUseropenid();
		screen.findViewById(R.id.btn_user_unactive).performClick();
		synchronized (Backend.get()) { // the server answers once the test lets go of it
			clickInDialog("要注销");
			// Checked while the lock is still held, proving the user is not cleared before the
			// server replies.
			assertEquals(openid, BaseApplication.M_USER_INFO.getUseropenid());
		}
		waitUntil(() -> latestDialogText().contains("注销成功") && BaseApplication.M_USER_INFO.getUseropenid() == null);
		// The Backend returns null for a removed user.
		assertNull(Backend.get().user(openid));
	}

	@Test
	public void qqLoginFromTheChooserFillsTheUserAndLogsOut() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		QQEntryActivity qq = qqLogin(chooseLogin(about.findViewById(R.id.img_email), R.id.img_qq));
		String openid = BaseApplication.M_USER_INFO.getUseropenid();
		Backend.User u = Backend.get().user(openid);
		assertEquals("QQ", u.type);
		assertEquals(u.nickname, BaseApplication.M_USER_INFO.getUsernickname());
		assertEquals(u.nickname, ((TextView) qq.findViewById(R.id.tv_qq_username)).getText().toString());
		// The head URL is the constant from the QQ SDK's UserInfo class.
		assertEquals(UserInfo.HEAD_URL, BaseApplication.M_USER_INFO.getHeadurl());
		SharedPreferences saved = qq.getSharedPreferences("qquserdata", Context.MODE_PRIVATE);
		// The saved login time equals the Backend's record of the login, so the three-hour check
		// compares like clocks.
		assertEquals(u.loginTime, saved.getLong("login_timeout", 0));

		qq.findViewById(R.id.btn_qq_logout).performClick();
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
		assertNull(BaseApplication.M_USER_INFO.getUsertype());
		assertTrue(saved.getAll().isEmpty());
	}

	@Test
	public void savedWeChatLoginFetchesTheProfileOffTheUiThread() throws InterruptedException {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		wxLogin(chooseLogin(about.findViewById(R.id.img_email), R.id.img_wx));
		String nickname = BaseApplication.M_USER_INFO.getUsernickname();
		WXEntryActivity next;
		synchronized (Backend.get()) { // the server answers the token check once the screen is up
			next = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		}
		View login = next.findViewById(R.id.btn_wx_login);
		TextView name = next.findViewById(R.id.tv_wx_username);
		// one UI step at a time: the step that disables login does not wait for the profile, the name comes later
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Wall-clock bound of 20 s for the step-by-step loop below.
		long end = System.currentTimeMillis() + 20000;
		// Runs one main-looper task at a time and sleeps while the looper is idle. The loop thus
		// stops right after the task that disables login, before later tasks run.
		while (login.isEnabled() && System.currentTimeMillis() < end) {
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				main.runOneTask();
			}
		}
		assertFalse(login.isEnabled());
		// The name still shows the logged-out text at that point, proving the disable step did not
		// wait for the profile.
		assertEquals("未登录", name.getText().toString());
		waitUntil(() -> nickname.equals(name.getText().toString()));
	}

	@Test
	public void qqLoginTheServerRefusesLogsOutAndCloses() {
		QQEntryActivity qq = qqLogin(null);
		Backend.User u = Backend.get().user(BaseApplication.M_USER_INFO.getUseropenid());
		qq.findViewById(R.id.btn_qq_logout).performClick();
		u.type = "WX"; // the server now knows the account as a WeChat user and answers resp 3
		qq.findViewById(R.id.btn_qq_login).performClick();
		waitUntil(qq::isFinishing);
		// After the refusal, the screen re-enables login and resets the name before finishing.
		assertTrue(qq.findViewById(R.id.btn_qq_login).isEnabled());
		assertEquals("未登录", ((TextView) qq.findViewById(R.id.tv_qq_username)).getText().toString());
	}

	@Test
	public void savedQqLoginIsReusedUnderThreeHoursThenExpires() {
		QQEntryActivity first = qqLogin(null);
		String openid = BaseApplication.M_USER_INFO.getUseropenid();

		// next start: restored without a new login, join image included
		BaseApplication.M_USER_INFO = new UserInfoEntity();
		QQEntryActivity next = Robolectric.buildActivity(QQEntryActivity.class).setup().get();
		ImageView join = next.findViewById(R.id.img_join2plant);
		waitUntil(() -> openid.equals(BaseApplication.M_USER_INFO.getUseropenid()) && join.getVisibility() == View.VISIBLE);
		assertEquals("QQ", BaseApplication.M_USER_INFO.getUsertype());
		// Login stays disabled while the restored login is in effect.
		assertFalse(next.findViewById(R.id.btn_qq_login).isEnabled());

		// logged out and in again on the same screen: the join image comes back
		next.findViewById(R.id.btn_qq_logout).performClick();
		assertEquals(View.INVISIBLE, join.getVisibility());
		next.findViewById(R.id.btn_qq_login).performClick();
		waitUntil(() -> "QQ".equals(BaseApplication.M_USER_INFO.getUsertype()) && join.getVisibility() == View.VISIBLE);

		// a saved login more than 3 hours old by the server's clock is dropped
		SharedPreferences saved = first.getSharedPreferences("qquserdata", Context.MODE_PRIVATE);
		// Sets the saved time to 3 × 3600 + 60 = 10860 seconds before the server's now, one minute
		// past the three-hour limit.
		saved.edit().putLong("login_timeout", Backend.nowSeconds() - 3 * 3600 - 60).commit();
		BaseApplication.M_USER_INFO = new UserInfoEntity();
		ShadowToast.reset();
		Robolectric.buildActivity(QQEntryActivity.class).setup();
		waitUntil(() -> ShadowToast.showedToast(EXPIRED));
		assertNull(BaseApplication.M_USER_INFO.getUseropenid());
		// The expired login's saved openid is removed as well.
		assertNull(saved.getString("qquser_openid", null));
	}

	@Test
	public void joinImageOpensTheJoinPageThenTheWishWall() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WXEntryActivity wx = wxLogin(chooseLogin(about.findViewById(R.id.img_email), R.id.img_wx));
		String openid = BaseApplication.M_USER_INFO.getUseropenid();
		ImageView join = wx.findViewById(R.id.img_join2plant);
		waitUntil(() -> join.getVisibility() == View.VISIBLE);
		join.performClick();
		Intent open = nextStarted(JoinPlantActivity.class);
		JoinPlantActivity page = Robolectric.buildActivity(JoinPlantActivity.class, open).setup().get();
		// The join page loads exactly the URL passed in its intent, which must carry the user's
		// openid.
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(open.getStringExtra("joinpathurl"), url);
		assertTrue(url, url.contains("user_openid=" + openid));

		// once the user has joined, the saved login's next start sends the image to the wish wall
		Backend.get().user(openid).joined = true;
		WXEntryActivity next = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		ImageView join2 = next.findViewById(R.id.img_join2plant);
		// Keeps the listener that leads to the join page, so the wait can see it replaced once the
		// joined state is fetched.
		View.OnClickListener toJoinPage = shadowOf(join2).getOnClickListener();
		waitUntil(() -> join2.getVisibility() == View.VISIBLE && shadowOf(join2).getOnClickListener() != toJoinPage);
		join2.performClick();
		nextStarted(WishWallActivity.class);
	}

	@Test
	public void sharesComeBackAsToastsAndTheAgreementOpens() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.img_share).performClick();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, nextStarted(ShareActivity.class)).setup().get();
		// Each share button starts WXEntryActivity, which reports success as a toast and finishes
		// itself.
		for (int button : new int[] {R.id.btn_sharetxt, R.id.btn_shareweburl}) {
			ShadowToast.reset();
			share.findViewById(button).performClick();
			// Lets the share screen's queued work run so the WeChat screen is started.
			shadowOf(Looper.getMainLooper()).idle();
			WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, nextStarted(WXEntryActivity.class)).setup().get();
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			assertTrue(wx.isFinishing());
		}

		about.findViewById(R.id.img_agreement).performClick();
		WebPayActivity page = Robolectric.buildActivity(WebPayActivity.class, nextStarted(WebPayActivity.class)).setup().get();
		assertEquals("https://www.mailservice.example/FutureMail/logic/agreement.jsp",
				shadowOf((WebView) page.findViewById(R.id.webhelp)).getLastLoadedUrl());
	}

	/** Taps trigger, then QQ or WeChat in the login chooser; the intent that answers (WeChat's comes later). */
	private static Intent chooseLogin(View trigger, int choice) {
		trigger.performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		// The chooser's click handler runs through the main looper, so the login screen is started
		// only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted(choice == R.id.img_wx ? WXEntryActivity.class : QQEntryActivity.class);
	}

	private static WXEntryActivity wxLogin(Intent reply) {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		wx.findViewById(R.id.cb_dataprivacy).performClick();
		wx.findViewById(R.id.btn_wx_login).performClick();
		TextView name = wx.findViewById(R.id.tv_wx_username);
		waitUntil(() -> "WX".equals(BaseApplication.M_USER_INFO.getUsertype())
				&& name.getText().toString().equals(BaseApplication.M_USER_INFO.getUsernickname()));
		return wx;
	}

	private static QQEntryActivity qqLogin(Intent open) {
		// A null intent is allowed: Robolectric then builds the screen with its default intent.
		QQEntryActivity qq = Robolectric.buildActivity(QQEntryActivity.class, open).setup().get();
		// a first start has no saved login, which the server-clock check counts as expired
		waitUntil(() -> ShadowToast.showedToast(EXPIRED));
		// Ticks the privacy checkbox, the other way to accept the agreement besides the dialog.
		qq.findViewById(R.id.cb_dataprivacy).performClick();
		qq.findViewById(R.id.btn_qq_login).performClick();
		waitUntil(() -> "QQ".equals(BaseApplication.M_USER_INFO.getUsertype()));
		return qq;
	}

	private static Intent nextStarted(Class<? extends Activity> expected) {
		// Reads starts from the application shadow, so a start from any screen is seen. Each call
		// consumes one started intent.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps the latest dialog's button with this text; the dialog hands the tap on through the main looper. */
	private static void clickInDialog(String text) {
		// Searches the whole decor view, because the dialog's buttons are not exposed by ID here.
		assertTrue(clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order. It clicks the first Button whose text equals the given
	 * text and reports whether that click was handled.
	 */
	private static boolean clickButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickButton(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		// No match in this subtree, so the search goes on with the next sibling.
		return false;
	}
}
