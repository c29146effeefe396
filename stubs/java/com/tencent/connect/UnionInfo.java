// Stand-in for the QQ Connect SDK's unionid API (com.tencent.connect): own code, written from the
// app's calls; not the vendor's code.
//
// getUnionId answers, on the main looper, {unionid "UID_" + an id derived from the openid} (the same
// unionid every time for one account), or onError for a token Tencent.login did not issue to this
// openid.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UnionInfo {
	private final QQToken token;

	public UnionInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUnionId(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!UserInfo.validToken(token)) {
					listener.onError(new UiError(100030, "access token invalid"));
					return;
				}
				String id = UUID.nameUUIDFromBytes(("union:" + token.getOpenId()).getBytes(StandardCharsets.UTF_8))
						.toString().replace("-", "").toUpperCase();
				JSONObject union = new JSONObject();
				try {
					union.put("unionid", "UID_" + id);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
					return;
				}
				listener.onComplete(union);
			}
		});
	}
}
