package com.alritra.shiguangyouju;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the server stand-in, a logged-in user, and waiting for worker threads. */
public abstract class AppTestSupport {
	@BeforeClass
	public static void startStandIn() {
		standin.Backend.start();
	}

	@Before
	public void loggedOut() {
		BaseApplication.M_USER_INFO = new com.alritra.shiguangyouju.m.UserInfoEntity();
	}

	/**
	 * A MainActivity's official-build check shows its dialog from its own thread, and then sleeps
	 * before it closes the screen. The dialog must come up within the test that opened the screen:
	 * shown later, it would stand over the next test's dialogs.
	 */
	@After
	public void officialBuildChecksDone() {
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().equals(MainActivity.class.getName() + "$checkupdate"))
				.allMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("$do_exitapp"))));
	}

	/** Leaves a WeChat user whom the stand-in knows logged in, as the login screens do. */
	protected static standin.Backend.User logIn(String openid, String nickname, int jifen) {
		standin.Backend.User u = standin.Backend.get().addUser(openid, "WX", nickname, jifen);
		BaseApplication.M_USER_INFO.setUsertype("WX");
		BaseApplication.M_USER_INFO.setUseropenid(openid);
		BaseApplication.M_USER_INFO.setUsernickname(nickname);
		BaseApplication.M_USER_INFO.setJifen(jifen);
		return u;
	}

	/** Runs the main looper and waits (up to 20 s) until the app's worker threads make cond true. */
	protected static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** All texts shown in the latest dialog (title, message, buttons, custom views), joined. */
	protected static String latestDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || d.getWindow() == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		collectText(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collectText(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectText(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
