// Stand-in for the QQ Connect SDK (com.tencent.connect): own code, written from the app's calls; not
// the vendor's code. The session Tencent.getQQToken hands to UserInfo and UnionInfo.
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;
	private final String accessToken;
	private final String openId;
	private final long expireTimeMillis;

	public QQToken(String appId, String accessToken, String openId, long expireTimeMillis) {
		this.appId = appId;
		this.accessToken = accessToken;
		this.openId = openId;
		this.expireTimeMillis = expireTimeMillis;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0 && openId != null && openId.length() > 0
				&& System.currentTimeMillis() < expireTimeMillis;
	}
}
