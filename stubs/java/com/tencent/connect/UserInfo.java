// Stand-in for the QQ Connect SDK's user profile API (com.tencent.connect): own code, written from
// the app's calls; not the vendor's code.
//
// getUserInfo answers, on the main looper, the stand-in account's profile:
// {ret 0, msg, nickname "QQ用户" + the openid's last 4 characters, figureurl, figureurl_qq,
// figureurl_qq_2}, every figure URL being HEAD_URL, an image the server stand-in serves. A token that
// Tencent.login did not issue to this openid, or an expired one, gets onError instead.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public static final String HEAD_URL = "https://www.service-host.example/FutureMail/headimg/qq.png";

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!validToken(token)) {
					listener.onError(new UiError(100030, "access token invalid"));
					return;
				}
				String openid = token.getOpenId();
				JSONObject info = new JSONObject();
				try {
					info.put("ret", 0);
					info.put("msg", "");
					info.put("nickname", "QQ用户" + openid.substring(openid.length() - 4));
					info.put("figureurl", HEAD_URL);
					info.put("figureurl_qq", HEAD_URL);
					info.put("figureurl_qq_2", HEAD_URL);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
					return;
				}
				listener.onComplete(info);
			}
		});
	}

	static boolean validToken(QQToken token) {
		return token != null && token.isSessionValid()
				&& token.getOpenId().equals(Tencent.issuedTokens.get(token.getAccessToken()));
	}
}
