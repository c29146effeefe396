// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk): own code, written from the app's calls;
// not the vendor's code. Base of every reply IWXAPI.handleIntent passes to IWXAPIEventHandler.onResp.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	// The transaction of the request this reply answers.
	public String transaction;

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
		int ERR_UNSUPPORT = -5;
	}
}
