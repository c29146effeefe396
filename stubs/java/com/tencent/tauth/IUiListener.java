// Stand-in for the QQ Connect SDK (com.tencent.tauth): own code, written from the app's calls; not
// the vendor's code. Receives the answer of a login or an open API call.
package com.tencent.tauth;

public interface IUiListener {
	// The answer, a JSONObject.
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
