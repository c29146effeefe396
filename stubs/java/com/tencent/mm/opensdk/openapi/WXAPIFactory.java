// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk): own code, written from the app's calls;
// not the vendor's code.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiImplStandIn(context, appId);
	}
}
