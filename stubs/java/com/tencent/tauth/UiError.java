// Stand-in for the QQ Connect SDK (com.tencent.tauth): own code, written from the app's calls; not
// the vendor's code. What went wrong in a call.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
