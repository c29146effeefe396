/*
 * Tests RewardAdsActivity, reached from MainActivity's img_donation, and
 * UnifiedSplashPortraitActivity. Ad playback is driven by idling the main looper for the ad
 * classes' own durations, VIDEO_MILLIS and SPLASH_MILLIS. The grant serial each screen fetches is
 * read from its private grant_serial field. Points are checked on the Backend user, in the app's
 * user info and in the screen's info text. A repeated grant and a reward that arrives before the
 * serial show how the grant behaves when calls come in another order.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.splash.UnifiedVivoSplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import standin.Backend;

/** Earn points with reward videos and splash ads, from MainActivity's img_donation. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdsTest extends AppTestSupport {

	@Test
	public void rewardVideoGrantsPointsOnceAndSpentSerialIsRefused() throws Exception {
		// Worked points: 100 plus 30 for the reward video gives 130.
		logIn("oWX_reward_video", "看广告的人", 100);
		RewardAdsActivity ads = openRewards();
		ListView list = ads.findViewById(R.id.lv_rewardlist);
		// Three rows; row 0 is the reward video worth 30 and row 2 the splash ad worth 10.
		assertEquals(3, list.getChildCount());
		assertEquals("观看 激励视频\n看完视频可获得 30光年", rowText(list, 0));
		assertEquals("观看 开屏广告\n看开屏广告可获得 10光年", rowText(list, 2));

		list.getChildAt(0).findViewById(R.id.img_playreward).performClick();
		// the ad is ready: the grant serial is fetched while the video plays
		waitUntil(() -> grantSerial(ads) != null);
		// Idling for the video's full length ends it, which triggers the reward and the grant
		// request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnifiedVivoRewardVideoAd.VIDEO_MILLIS));
		waitUntil(() -> text(ads, R.id.edt_rewardinfo).equals("观看广告，赚取光年 您的积分: 130"));
		assertEquals("恭喜获得 30 光年", ShadowToast.getTextOfLatestToast());
		assertEquals(130, Backend.get().user("oWX_reward_video").jifen);

		// the same serial claimed again (as onRewardVerify sends it) is refused: nothing is added
		int toasts = ShadowToast.shownToastCount();
		// get_RewardGrant is private and takes five strings, so it is reached through reflection.
		Method grant = RewardAdsActivity.class.getDeclaredMethod("get_RewardGrant", String.class, String.class, String.class,
				String.class, String.class);
		grant.setAccessible(true);
		grant.invoke(ads, "oWX_reward_video", "WX", "reward_grant", "RV_POST_01", "激励视频");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(130, Backend.get().user("oWX_reward_video").jifen);
		assertEquals("观看广告，赚取光年 您的积分: 130", text(ads, R.id.edt_rewardinfo));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void splashEntryShowsAdAndSkipGrantsPoints() throws Exception {
		// Worked points: 40 plus 10 for the splash ad gives 50.
		logIn("oWX_reward_splash", "看广告的人", 40);
		RewardAdsActivity ads = openRewards();
		ListView list = ads.findViewById(R.id.lv_rewardlist);
		list.getChildAt(2).findViewById(R.id.img_playreward).performClick();
		// The splash row does not grant points itself; it starts the splash screen with its
		// postid.
		Intent intent = shadowOf(ads).getNextStartedActivity();
		assertEquals(UnifiedSplashPortraitActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("SP_POST_01", intent.getStringExtra("postid"));

		UnifiedSplashPortraitActivity splash = Robolectric.buildActivity(UnifiedSplashPortraitActivity.class, intent).setup().get();
		ViewGroup container = splash.findViewById(R.id.container_splash_ad_view);
		// The ad view is added to the container, and the serial must arrive before the skip can
		// grant.
		waitUntil(() -> container.getChildCount() == 1 && grantSerial(splash) != null);
		container.getChildAt(0).performClick();
		waitUntil(() -> "恭喜获得 10 光年".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50, Backend.get().user("oWX_reward_splash").jifen);
		assertEquals(50, BaseApplication.M_USER_INFO.getJifen());
		// After the skip the container is hidden.
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void rewardBeforeTheSerialArrivesStillGrants() {
		logIn("oWX_reward_early", "看广告的人", 0);
		RewardAdsActivity ads = openRewards();
		ListView list = ads.findViewById(R.id.lv_rewardlist);
		// the video ends at once, while the serial request is still on its way. The video starts
		// before the clock is moved on: another thread's frame may move it meanwhile.
		list.getChildAt(0).findViewById(R.id.img_playreward).performClick();
		// The first idle starts the video at the current clock; only then is the clock moved on to
		// end it.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnifiedVivoRewardVideoAd.VIDEO_MILLIS));
		// The grant still arrives once the serial does: 0 plus 30.
		waitUntil(() -> Backend.get().user("oWX_reward_early").jifen == 30);
	}

	@Test
	public void splashAdEndingOnItsOwnLeavesTheScreen() {
		// No login and no grant here: only the splash lifecycle is checked.
		UnifiedSplashPortraitActivity splash = Robolectric.buildActivity(UnifiedSplashPortraitActivity.class,
				new Intent().putExtra("postid", "SP_POST_01")).setup().get();
		ViewGroup container = splash.findViewById(R.id.container_splash_ad_view);
		assertEquals(1, container.getChildCount());
		// When SPLASH_MILLIS have passed, the ad removes its view, and back then closes the
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UnifiedVivoSplashAd.SPLASH_MILLIS));
		assertEquals(0, container.getChildCount());
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loggedOutListInvitesLogin() {
		RewardAdsActivity ads = openRewards();
		ListView list = ads.findViewById(R.id.lv_rewardlist);
		// Logged out, rows invite a login instead of naming points, and the info text shows no
		// score.
		assertEquals("观看 激励视频\n点击登录后可额外获得光年", rowText(list, 1));
		assertEquals("观看 开屏广告\n点击登录后可额外获得光年", rowText(list, 2));
		assertEquals("观看广告，赚取光年", text(ads, R.id.edt_rewardinfo));
		// Tapping a row's text opens the login chooser.
		list.getChildAt(1).findViewById(R.id.tv_rewarddesc).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_wx));
	}

	/** MainActivity's img_donation, then the list as the stand-in sent it. */
	private static RewardAdsActivity openRewards() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.img_donation).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RewardAdsActivity.class.getName(), intent.getComponent().getClassName());
		RewardAdsActivity ads = Robolectric.buildActivity(RewardAdsActivity.class, intent).setup().get();
		ListView list = ads.findViewById(R.id.lv_rewardlist);
		// The list arrives from the server, so the test waits for its adapter.
		waitUntil(() -> list.getAdapter() != null);
		// Robolectric does not lay out ListView rows by itself; populateItems creates them so
		// getChildAt works.
		shadowOf(list).populateItems();
		return ads;
	}

	private static String rowText(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_rewarddesc)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The serial the screen fetched when the ad became ready (null until it has arrived). */
	private static String grantSerial(Activity a) {
		try {
			// A missing field is turned into an AssertionError, so the waits that poll this method
			// fail the test.
			Field f = a.getClass().getDeclaredField("grant_serial");
			f.setAccessible(true);
			return (String) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
