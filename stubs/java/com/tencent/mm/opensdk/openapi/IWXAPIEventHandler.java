// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk): own code, written from the app's calls;
// not the vendor's code. Receives what IWXAPI.handleIntent finds in the intent WeChat started.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
