/*
 * Checks MainActivity's letter box: a short text is refused with a toast and starts nothing, a
 * longer one goes to SentActivity in the mailcontent extra, and the delete image empties the box.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Write a letter on the main screen and go on to SentActivity. */
@RunWith(RobolectricTestRunner.class)
public class WriteLetterTest extends AppTestSupport {
	@Test
	public void longLetterOpensSentActivityShortOneIsRefused() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText box = main.findViewById(R.id.edt_mailcontent);
		// Deliberately short, so btn_next must refuse with the toast and start no activity.
		box.setText("二十个字不到");
		main.findViewById(R.id.btn_next).performClick();
		assertEquals("字数不足，再写点什么吧。。。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		String letter = "这是一封写给未来的信，希望那时的你一切都好，平安喜乐。";
		box.setText(letter);
		// The pen image leads on too; the box's text travels unchanged as the mailcontent extra.
		main.findViewById(R.id.img_pen).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(letter, next.getStringExtra("mailcontent"));

		// Clears the box without starting anything.
		main.findViewById(R.id.img_delete).performClick();
		assertEquals("", box.getText().toString());
	}
}
