/*
 * Registers the app with the WeChat API, then wires two buttons to send. One sends plain text and
 * the other a web page with a title and description. Both go through send as a request to a single
 * chat. Each request carries its own transaction string, which is how the response handler tells
 * the two shares apart.
 */
package com.alritra.shiguangyouju;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alritra.shiguangyouju.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a text or a web link to a WeChat chat. WeChat answers through WXEntryActivity.onResp,
 * which knows the two transactions below and shows the result.
 */
public class ShareActivity extends AppCompatActivity {
	private static final String SHARE_TEXT = "给未来的自己写一封信，让时间替你寄出。";
	private static final String SHARE_URL = "https://www.mailserver.example/FutureMail";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// The API is built without an app id; the id is given in registerApp on the next line,
		// which has to run before any sendReq.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(WXEntryActivity.WX_APP_ID);

		findViewById(R.id.btn_sharetxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXMediaMessage msg = new WXMediaMessage(new WXTextObject(SHARE_TEXT));
				// A text message carries the same text as its description too.
				msg.description = SHARE_TEXT;
				send(msg, "shiguangyouju_wxsharetxt_6734025863");
			}
		});

		findViewById(R.id.btn_shareweburl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = SHARE_URL;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "写给未来的一封信";
				msg.description = SHARE_TEXT;
				send(msg, "shiguangyouju_wxshareweburl_87093406723");
			}
		});
	}

	/**
	 * Every request goes to WXSceneSession, a one-to-one or group chat, not the timeline.
	 */
	private void send(WXMediaMessage msg, String transaction) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = transaction;
		req.message = msg;
		// The scene decides where WeChat offers to post the message.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
