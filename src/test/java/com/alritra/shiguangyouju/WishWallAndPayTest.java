/*
 * Drives the wish wall, charge page, pay demo and auction page through Robolectric against the
 * Backend object, which every test resets first. Pages are reached as a user would, then the
 * JavaScript bridge object each WebView holds under the name jso is called directly to back wishes
 * or ask for payment. Results are checked in three places: the Backend's users, wishes and orders,
 * the app's BaseApplication.M_USER_INFO, and WXApiImplStandIn.lastPayReq, which keeps the last
 * order handed to WeChat and never pays it, so balances stay unchanged after a pay request.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alritra.shiguangyouju.util.Ende;
import com.alritra.shiguangyouju.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXApiImplStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.Backend;

/** The wish wall, the charge page, the pay demo and the auction page. */
@RunWith(RobolectricTestRunner.class)
public class WishWallAndPayTest extends AppTestSupport {
	private static final String OPENID = "oWX_wish_0001";

	/**
	 * Runs before each test so balances, wishes, orders and the last pay request cannot leak from
	 * one test into the next; lastPayReq is static and would otherwise survive between tests.
	 */
	@Before
	public void freshServer() {
		Backend.get().reset();
		WXApiImplStandIn.lastPayReq = null;
	}

	/**
	 * Logs the fixed OPENID in with the given jifen balance through the three-argument logIn.
	 */
	private static void logIn(int jifen) {
		logIn(OPENID, "许愿人", jifen);
	}

	/**
	 * The form the pages' useropenid query parameter takes: Ende.encode of the openid's UTF-8
	 * bytes, compared against the URLs the wall and auction pages load.
	 */
	private static String encodedOpenid() {
		return Ende.encode(OPENID.getBytes(StandardCharsets.UTF_8));
	}

	/** AboutActivity's tv_showwish opens the wish wall, as the user taps it. */
	private static WishWallActivity openWishWall() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.tv_showwish).performClick();
		// The click only records the intent; the wall is then built from that same intent, so it
		// sees whatever extras AboutActivity put in.
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(WishWallActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WishWallActivity.class, next).setup().get();
	}

	private static String lastUrl(Activity a, int webViewId) {
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
	}

	/**
	 * Returns whatever the activity registered on the WebView under the JavaScript name jso; the
	 * caller picks the type, and a wrong one fails only at the caller's assignment, as a
	 * ClassCastException.
	 */
	private static <T> T jso(Activity a, int webViewId) {
		@SuppressWarnings("unchecked")
		T jso = (T) shadowOf((WebView) a.findViewById(webViewId)).getJavascriptInterface("jso");
		return jso;
	}

	/** A volume key leaves the page open; the back key (with no page to go back to) closes it. */
	private static void assertOnlyBackCloses(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	/** Answers the wish wall's 需要使用 … 光年 prompt. */
	private static void answerPrompt(String expected, int button) {
		// Reads the newest dialog, so the prompt must be the last dialog shown when this runs.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(latestDialogText().contains(expected));
		prompt.getButton(button).performClick();
	}

	@Test
	public void backingAWishTakesItsPointsAndShowsTheWish() {
		logIn(500);
		WishWallActivity wall = openWishWall();
		assertEquals("https://www.app-server.example/FutureMail/auction/wishwall.jsp?useropenid=" + encodedOpenid(),
				lastUrl(wall, R.id.webview));

		WishWallActivity.JsObject page = jso(wall, R.id.webview);
		// Wish 2 asking for 300 out of a 500 balance: once confirmed, 500 - 300 leaves 200 both on
		// the server and in M_USER_INFO, and the wish's raised total grows by 300.
		page.js_takeout_jifen("2", 300);
		answerPrompt("需要使用 300 光年", DialogInterface.BUTTON_POSITIVE);
		String wishPage = "https://www.app-server.example/FutureMail/auction/wish.jsp?auction_id=2";
		// The reply comes back asynchronously, so balances are read only after the wall has loaded
		// the wish's own page.
		waitUntil(() -> wishPage.equals(lastUrl(wall, R.id.webview)));
		assertEquals(200, Backend.get().user(OPENID).jifen);
		assertEquals(200, BaseApplication.M_USER_INFO.getJifen());
		assertEquals(300, Backend.get().wish("2").raised);
	}

	@Test
	public void wishRefusalsShowTheServersMessageAndTakeNothing() {
		logIn(250);
		WishWallActivity wall = openWishWall();
		String wallPage = lastUrl(wall, R.id.webview);
		WishWallActivity.JsObject page = jso(wall, R.id.webview);

		// 再想想: nothing is sent
		page.js_takeout_jifen("1", 100);
		answerPrompt("需要使用 100 光年", DialogInterface.BUTTON_NEGATIVE);
		// too few points (resp 3): the message, and the balance the server names
		BaseApplication.M_USER_INFO.setJifen(9999);
		page.js_takeout_jifen("3", 1000);
		answerPrompt("需要使用 1000 光年", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> latestDialogText().contains("光年不足"));
		assertTrue(latestDialogText().contains("您现有 250 光年"));
		assertEquals(250, BaseApplication.M_USER_INFO.getJifen());
		// an unknown wish (resp 2)
		page.js_takeout_jifen("99", 10);
		answerPrompt("需要使用 10 光年", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> latestDialogText().contains("这个心愿不存在"));
		assertEquals(250, Backend.get().user(OPENID).jifen);
		// Wish 1 still shows 0 raised, so the negative button on the first prompt sent nothing.
		assertEquals(0, Backend.get().wish("1").raised);
		// None of the refusals moved the wall off its first page.
		assertEquals(wallPage, lastUrl(wall, R.id.webview));

		// logged out meanwhile: neither backing nor paying goes on
		BaseApplication.M_USER_INFO.setUseropenid(null);
		page.js_takeout_jifen("1", 100);
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		// Cleared so the next 请先登陆 toast is proved to come from wxpay and not to linger from
		// js_takeout_jifen.
		ShadowToast.reset();
		page.wxpay(101);
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
		assertNull(WXApiImplStandIn.lastPayReq);
	}

	@Test
	public void wishWallKeepsOnlyTheServersPagesAndClosesOnBack() {
		logIn(0);
		WishWallActivity wall = openWishWall();
		String wallPage = lastUrl(wall, R.id.webview);
		WebView web = wall.findViewById(R.id.webview);
		// a link to another site opens in the browser; the wall stays
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/news");
		Intent browser = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/news", browser.getDataString());
		assertEquals(wallPage, lastUrl(wall, R.id.webview));
		assertOnlyBackCloses(wall);
		// the page's js_change_url stays on the app's https server
		WishWallActivity.JsObject page = jso(wall, R.id.webview);
		page.js_change_url();
		// Idled so that any load js_change_url posts to the main thread has run before the URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.app-server.example/FutureMail", lastUrl(wall, R.id.webview));
	}

	@Test
	public void chargePageAndWishWallSendTheServersOrderToWeChatUnpaid() {
		logIn(80);
		// the charge page as every charge prompt opens it
		Intent charge = new Intent(RuntimeEnvironment.getApplication(), WebPayActivity.class)
				.putExtra("urls", "https://www.mailserver.example/FutureMail/logic/charge_query.jsp?useropenid=" + OPENID);
		// The page takes its address from the urls extra; here the raw OPENID is used, unlike the
		// encoded one the wall sends.
		WebPayActivity payPage = Robolectric.buildActivity(WebPayActivity.class, charge).setup().get();
		WebPayActivity.JsObject chargeJs = jso(payPage, R.id.webhelp);
		// Goods 2 here and 101 from the wall each make a server order for OPENID; assertOrderSent
		// finds it by the PayReq's prepay id.
		chargeJs.wxpay(2);
		assertOrderSent("2");

		WishWallActivity.JsObject wallJs = jso(openWishWall(), R.id.webview);
		wallJs.wxpay(101);
		assertOrderSent("101");

		// goods the server does not sell: refused, no order goes to WeChat
		WXApiImplStandIn.lastPayReq = null;
		chargeJs.wxpay(77);
		assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());
		assertNull(WXApiImplStandIn.lastPayReq);
		// Only the two accepted requests made orders.
		assertEquals(2, Backend.get().orders().size());
		// unpaid: no points came of it
		assertEquals(80, Backend.get().user(OPENID).jifen);
		assertOnlyBackCloses(payPage);
	}

	/**
	 * Finds the order whose prepayid matches the last PayReq (the loop keeps the last match) and
	 * checks the request carries its nonce and timestamp, WXPayEntryActivity's app and merchant
	 * ids and the fixed Sign=WXPay package, with the order still unpaid.
	 */
	private static void assertOrderSent(String goodid) {
		PayReq req = WXApiImplStandIn.lastPayReq;
		assertNotNull(req);
		assertEquals("正在调起微信支付", ShadowToast.getTextOfLatestToast());
		Backend.Order order = null;
		for (Backend.Order o : Backend.get().orders()) {
			if (o.prepayid.equals(req.prepayId)) {
				order = o;
			}
		}
		assertNotNull(order);
		assertEquals(OPENID, order.openid);
		assertEquals(goodid, order.goodid);
		assertEquals(WXPayEntryActivity.WX_APP_ID, req.appId);
		assertEquals(WXPayEntryActivity.WX_MCHID, req.partnerId);
		assertEquals(order.noncestr, req.nonceStr);
		assertEquals(order.timestamp, req.timeStamp);
		assertEquals("Sign=WXPay", req.packageValue);
		assertFalse(order.paid);
	}

	@Test
	public void payDemoSendsTheDemoServersOrderAndShowsSupport() {
		// No logIn here; after the reset this button makes the Backend's only order, so
		// orders().get(0) is the one sent.
		PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
		pay.findViewById(R.id.appay_btn).performClick();
		PayReq req = WXApiImplStandIn.lastPayReq;
		assertNotNull(req);
		assertEquals("正常调起支付", ShadowToast.getTextOfLatestToast());
		Backend.Order order = Backend.get().orders().get(0);
		assertEquals(order.prepayid, req.prepayId);
		assertEquals(order.noncestr, req.nonceStr);
		assertEquals(order.timestamp, req.timeStamp);
		assertEquals("Sign=WXPay", req.packageValue);
		assertFalse(order.paid);
		assertTrue(pay.findViewById(R.id.appay_btn).isEnabled());

		// WeChat reports WXApiImplStandIn.SUPPORT_API as its level, so the support check toasts
		// true.
		pay.findViewById(R.id.check_pay_btn).performClick();
		assertEquals("true", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void auctionPageOpensWithTheEncodedOpenid() {
		logIn(0);
		AuctionActivity auction = Robolectric.buildActivity(AuctionActivity.class).setup().get();
		assertEquals("https://www.app-server.example/FutureMail/auction/seckill.jsp?useropenid=" + encodedOpenid(),
				lastUrl(auction, R.id.webview));
		assertOnlyBackCloses(auction);
		// logged out: asked to log in instead of a crash
		BaseApplication.M_USER_INFO.setUseropenid(null);
		// Setup alone finishes the activity when no openid is set.
		assertTrue(Robolectric.buildActivity(AuctionActivity.class).setup().get().isFinishing());
		assertEquals("请先登陆", ShadowToast.getTextOfLatestToast());
	}
}
