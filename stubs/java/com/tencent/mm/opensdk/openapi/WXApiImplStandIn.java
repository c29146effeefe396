// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk) and for the WeChat app behind it: own
// code, written from the app's calls; not the vendor's code.
//
// What it does, as the WeChat app would:
// - A SendAuth.Req (sign-in) is answered by starting <app package>.wxapi.WXEntryActivity (new task)
//   with the reply in its extras: errCode ERR_OK, a fresh auth code "wxcode_<uuid>" and the
//   request's state and transaction. The code is added to issuedCodes first.
// - A SendMessageToWX.Req (share) is answered the same way with errCode ERR_OK and the request's
//   transaction.
// - handleIntent turns those extras back into a SendAuth.Resp or SendMessageToWX.Resp for onResp.
// - A PayReq goes to a billing service that never pays: it is kept in lastPayReq and nothing comes
//   back (an unpaid order gets no reply; WXPayEntryActivity is no activity).
// Replies are started from the main looper, as a later answer from another app.
//
// For tests and the server stand-in (same JVM, same class loader):
// - issuedCodes: every auth code issued so far. The server stand-in's access-token endpoint accepts
//   only these, and may remove a code once it has exchanged it (an auth code is good for one use).
// - lastPayReq: the last PayReq sent, or null.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WXApiImplStandIn implements IWXAPI {
	public static final Set<String> issuedCodes = ConcurrentHashMap.newKeySet();
	public static volatile PayReq lastPayReq;

	// The WeChat level reported to getWXAppSupportAPI: above every Android API level, so the
	// app's support check (PayActivity.check_pay_btn) finds the feature supported.
	public static final int SUPPORT_API = 0x10000000;

	private static final String EXTRA_KIND = "standin_wx_kind";
	private static final String EXTRA_ERRCODE = "standin_wx_errcode";
	private static final String EXTRA_TRANSACTION = "standin_wx_transaction";
	private static final String EXTRA_CODE = "standin_wx_code";
	private static final String EXTRA_STATE = "standin_wx_state";
	private static final String KIND_AUTH = "auth";
	private static final String KIND_SHARE = "share";

	private final Context context;
	private String appId;

	WXApiImplStandIn(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public int getWXAppSupportAPI() {
		return SUPPORT_API;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req instanceof SendAuth.Req) {
			final SendAuth.Req auth = (SendAuth.Req) req;
			if (auth.scope == null || auth.scope.length() == 0) {
				return false;
			}
			final String transaction = auth.transaction;
			final String state = auth.state;
			post(new Runnable() {
				@Override
				public void run() {
					String code = "wxcode_" + UUID.randomUUID().toString().replace("-", "");
					issuedCodes.add(code);
					Intent reply = replyIntent(KIND_AUTH, transaction);
					reply.putExtra(EXTRA_CODE, code);
					reply.putExtra(EXTRA_STATE, state);
					startEntryActivity(reply);
				}
			});
			return true;
		}
		if (req instanceof SendMessageToWX.Req) {
			SendMessageToWX.Req share = (SendMessageToWX.Req) req;
			if (share.message == null || share.message.mediaObject == null) {
				return false;
			}
			final String transaction = share.transaction;
			post(new Runnable() {
				@Override
				public void run() {
					startEntryActivity(replyIntent(KIND_SHARE, transaction));
				}
			});
			return true;
		}
		if (req instanceof PayReq) {
			lastPayReq = (PayReq) req;
			return true;
		}
		return false;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || handler == null) {
			return false;
		}
		String kind = intent.getStringExtra(EXTRA_KIND);
		BaseResp resp;
		if (KIND_AUTH.equals(kind)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_CODE);
			auth.state = intent.getStringExtra(EXTRA_STATE);
			resp = auth;
		} else if (KIND_SHARE.equals(kind)) {
			resp = new SendMessageToWX.Resp();
		} else {
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResp(resp);
		return true;
	}

	private static Intent replyIntent(String kind, String transaction) {
		Intent reply = new Intent();
		reply.putExtra(EXTRA_KIND, kind);
		reply.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		reply.putExtra(EXTRA_TRANSACTION, transaction);
		return reply;
	}

	private void startEntryActivity(Intent reply) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String pkg = app.getPackageName();
		reply.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
		reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(reply);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
