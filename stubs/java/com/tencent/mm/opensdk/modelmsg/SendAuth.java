// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk): own code, written from the app's calls;
// not the vendor's code. A sign-in request and its reply.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		// Comes back unchanged in Resp.state.
		public String state;
	}

	public static class Resp extends BaseResp {
		// The one-time auth code the app exchanges for an access token.
		public String code;
		public String state;
	}
}
