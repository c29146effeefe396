/*
 * Checks that MainActivity, when started, shows the unofficial-software dialog and then finishes
 * on its own. One test reads the two private static fields the check compares with this build. The
 * other stops Backend and restarts it in a finally block, so the following tests still find it
 * running.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The official-build check at start stays in force. */
@RunWith(RobolectricTestRunner.class)
public class OfficialBuildCheckTest extends AppTestSupport {
	@Test
	public void unsignedBuildIsToldItIsUnofficialAndCloses() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> latestDialogText().contains("非官方软件"));
		// the release the stand-in named is the one compared with this build
		assertEquals("com.alritra.shiguangyouju", field("packagename"));
		assertEquals("f23d11ab75a00d62ddb7fe75a150c063", field("signture"));
		// The dialog comes first, and the activity is still open; it finishes later, which the
		// next wait observes.
		assertFalse(main.isFinishing());
		waitUntil(main::isFinishing);
	}

	@Test
	public void withNoServerTheCheckRunsOnTheCodesOwnValues() {
		standin.Backend.stop();
		try {
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitUntil(() -> latestDialogText().contains("非官方软件"));
			waitUntil(main::isFinishing);
		} finally {
			// Restarting even when the test fails keeps the server up for every later test.
			standin.Backend.start();
		}
	}

	private static String field(String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}
}
