/*
 * Finds the launcher activity through the package manager instead of naming a class, and starts it
 * through Robolectric with the standin Backend running. Prints its view tree, then the text of the
 * first dialog that appears. AppTestSupport supplies the Backend start, the logged-out user and
 * the wait for the official-build check.
 */
package com.alritra.shiguangyouju;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: the host creates the manifest's launcher activity, with the server
 * stand-in running, and this prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// The resolved class is set on the intent so the activity receives the same launch intent
		// the system would send.
		launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		Activity screen = Robolectric.buildActivity(
				Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + ri.activityInfo.name + " (" + screen.getTitle() + ")");
		print(screen.getWindow().getDecorView(), "");
		// waitUntil runs the main looper until some dialog shows text, for up to 20 s.
		waitUntil(() -> !latestDialogText().isEmpty());
		System.out.println("Dialog:\n" + latestDialogText());
	}

	private static void print(View v, String indent) {
		// Only TextViews and their subclasses, such as Buttons, contribute text.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		CharSequence desc = v.getContentDescription();
		// 0x7f is the app package's resource prefix, so only views with ids from this app are
		// printed. Framework ids are skipped, but their children are still walked.
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			System.out.println(indent + v.getClass().getSimpleName() + " "
					+ v.getResources().getResourceEntryName(v.getId()) + text + (desc != null ? " [" + desc + "]" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
