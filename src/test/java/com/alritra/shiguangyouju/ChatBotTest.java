/*
 * Drives the chat screen end to end under Robolectric. openChat seeds a Backend user with a point
 * balance, fills the shared BaseApplication.M_USER_INFO as a login would, and reaches
 * ChatBotActivity through the intent that MainActivity starts. The first test asks a question and
 * follows the answer as it is typed out. It checks the points charged against both the Backend and
 * the labels on screen, then copies the answer. The second test covers the refusals: no login, a
 * balance under 100, an empty question, and a server reply of 3 after the balance fell.
 */
package com.alritra.shiguangyouju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alritra.shiguangyouju.c.TypeTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Backend;

/** Chat with the bot, from MainActivity's img_chatbot. */
@RunWith(RobolectricTestRunner.class)
public class ChatBotTest extends AppTestSupport {

	@Test
	public void questionIsAnsweredTypedOutAndCharged() {
		ChatBotActivity chat = openChat("oWX_chat_ask", 500);
		TypeTextView typed = chat.findViewById(R.id.typedtext);
		TextView fat = chat.findViewById(R.id.tv_fat);
		View btn = chat.findViewById(R.id.btn_chat);

		this.<TextView>view(chat, R.id.edt_promt).setText("十年后的我在做什么？");
		btn.performClick();
		assertFalse(btn.isEnabled());
		// Waits for both the Backend charge and the end of the connecting placeholder, so the
		// labels below are read only after the server has answered and typing has begun.
		waitUntil(() -> Backend.get().user("oWX_chat_ask").jifen < 500 && !typed.getText().toString().startsWith("正在连线"));
		// The cost shown is derived from the Backend balance. For example, a start of 500 with 480
		// left must read 20 consumed.
		int left = Backend.get().user("oWX_chat_ask").jifen;
		assertEquals("剩余能量：" + left, text(chat, R.id.tv_jifen));
		assertEquals("消耗能量：" + (500 - left), fat.getText().toString());
		assertEquals(left, BaseApplication.M_USER_INFO.getJifen());
		// typing: the cost shows and copying opens only once the whole answer is out
		assertEquals(View.INVISIBLE, fat.getVisibility());
		assertFalse(typed.isLongClickable());
		// Steps the main looper 50 ms at a time, for at most 400 steps (20 s of looper time),
		// until the cost label turns visible, which marks the end of typing.
		for (int i = 0; i < 400 && fat.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		String answer = typed.getText().toString();
		assertEquals(View.VISIBLE, fat.getVisibility());
		// The typed answer must echo the question and must not begin with a newline.
		assertTrue(answer, answer.contains("十年后的我在做什么？") && !answer.startsWith("\n"));
		waitUntil(btn::isEnabled);

		// The long click is tried only after the send button is enabled again, when copying is
		// open.
		assertTrue(typed.performLongClick());
		ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(answer, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制到粘贴板", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusalsLoginEmptyQuestionLowBalanceAndServerShort() {
		// not logged in: the login chooser, no chat screen
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.img_chatbot).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_wx));
		assertNull(shadowOf(main).getNextStartedActivity());
		// the screen started anyway: it asks for a login and closes
		assertTrue(Robolectric.buildActivity(ChatBotActivity.class).setup().get().isFinishing());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		// under 100: the charge prompt, nothing asked of the server; its button opens the charge page
		ChatBotActivity low = openChat("oWX_chat_low", 60);
		this.<TextView>view(low, R.id.edt_promt).setText("还有能量吗");
		low.findViewById(R.id.btn_chat).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(latestDialogText().contains("你的能量不足，是否获取能量"));
		// An empty answer area shows that no request reached the server.
		assertEquals("", text(low, R.id.typedtext));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button handler runs through the main looper, so the charge page is started
		// only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		Intent charge = shadowOf(low).getNextStartedActivity();
		assertEquals(WebPayActivity.class.getName(), charge.getComponent().getClassName());
		assertTrue(charge.getStringExtra("urls").endsWith("charge_query.jsp?useropenid=oWX_chat_low"));
		// The balance is untouched at 60, so nothing was charged.
		assertEquals(60, Backend.get().user("oWX_chat_low").jifen);

		// an empty question
		ChatBotActivity chat = openChat("oWX_chat_short", 500);
		chat.findViewById(R.id.btn_chat).performClick();
		assertEquals("请填写你的问题", ShadowToast.getTextOfLatestToast());

		// points spent elsewhere since the screen opened: the server answers 3, the charge prompt
		Backend.get().user("oWX_chat_short").jifen = 20;
		this.<TextView>view(chat, R.id.edt_promt).setText("这个问题要花多少能量呢");
		chat.findViewById(R.id.btn_chat).performClick();
		// Scans every shown dialog for this exact message. It differs from the local prompt's
		// text, which tells the server's refusal apart from the client's.
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
				&& "能量不足，是否获取能量".equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
		waitUntil(() -> chat.findViewById(R.id.btn_chat).isEnabled());
		assertEquals(20, Backend.get().user("oWX_chat_short").jifen);
		// The placeholder is never replaced, so no answer was typed.
		assertEquals("正在连线....请稍等", text(chat, R.id.typedtext));
	}

	/** Logs in as the login screens leave the user, then opens the chat from the main screen. */
	private ChatBotActivity openChat(String openid, int jifen) {
		// The Backend user and M_USER_INFO must name the same openid, or the chat screen would
		// load a different account.
		Backend.get().addUser(openid, "WX", "聊天用户", jifen);
		BaseApplication.M_USER_INFO.setUsertype("WX");
		BaseApplication.M_USER_INFO.setUseropenid(openid);
		BaseApplication.M_USER_INFO.setUsernickname("聊天用户");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.img_chatbot).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatBotActivity.class.getName(), intent.getComponent().getClassName());
		ChatBotActivity chat = Robolectric.buildActivity(ChatBotActivity.class, intent).setup().get();
		// The chat screen is returned only once its balance label shows the seeded amount, meaning
		// it has fetched the user.
		waitUntil(() -> text(chat, R.id.tv_jifen).equals("剩余能量：" + jifen));
		return chat;
	}

	/**
	 * Generic, so the caller picks the view type without a cast.
	 */
	private <T extends View> T view(ChatBotActivity a, int id) {
		return a.findViewById(id);
	}

	private static String text(ChatBotActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
