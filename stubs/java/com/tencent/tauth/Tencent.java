// Stand-in for the QQ Connect SDK (com.tencent.tauth) and for the QQ app behind it: own code, written
// from the app's calls; not the vendor's code.
//
// One stand-in QQ account per app install: its openid is "qqopenid_" + an id kept in the app's
// shared preferences file "qq_standin_account". login() signs that account in at once (the user
// agrees in QQ): it issues a fresh access token, makes it this instance's session and answers
// onComplete on the main looper with {ret 0, msg, openid, access_token, expires_in (seconds),
// expires_time (epoch milliseconds)}.
//
// For tests and the server stand-in (same JVM, same class loader): issuedTokens maps every access
// token login() issued to its openid; the QQ open API stand-ins (UserInfo, UnionInfo) answer only for
// a token found there with its openid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Tencent {
	public static final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
	// Lifetime of an issued token: 90 days.
	public static final long EXPIRES_IN_SECONDS = 90L * 24 * 3600;

	private static final String PREFS = "qq_standin_account";
	private static final String KEY_ACCOUNT = "account_id";

	private final String appId;
	private final Context context;
	private String accessToken;
	private String openId;
	private long expireTimeMillis;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return new Tencent(appId, app);
	}

	// QQ is installed and takes the login itself.
	public boolean isSupportSSOLogin(Activity activity) {
		return true;
	}

	public void login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
		final String openid = "qqopenid_" + accountId();
		final String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		final long expiresTime = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
		issuedTokens.put(token, openid);
		accessToken = token;
		openId = openid;
		expireTimeMillis = expiresTime;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject values = new JSONObject();
				try {
					values.put("ret", 0);
					values.put("msg", "");
					values.put("openid", openid);
					values.put("access_token", token);
					values.put("expires_in", EXPIRES_IN_SECONDS);
					values.put("expires_time", expiresTime);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
					return;
				}
				listener.onComplete(values);
			}
		});
	}

	// login() answers its listener directly, so no activity result is ever pending for the SDK.
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		try {
			expireTimeMillis = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			expireTimeMillis = 0;
		}
	}

	public void setOpenId(String openid) {
		openId = openid;
	}

	public QQToken getQQToken() {
		return new QQToken(appId, accessToken, openId, expireTimeMillis);
	}

	public boolean isSessionValid() {
		return getQQToken().isSessionValid();
	}

	private String accountId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ACCOUNT, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ACCOUNT, id).commit();
		}
		return id;
	}
}
