// Stand-in for the app's backend: sign-in and the official-build check. The update check
// (updateversion.html), the WeChat token exchange and the WeChat web API (/sns/auth, /sns/userinfo),
// the QQ login time-out (futuremail_qq_get_userinfo.jsp), the server clock (getUTCtime.jsp),
// deregistration (user_unactive.jsp), joining the planet (join2plant.jsp and the join page) and
// the images the login screens download (head images, the join image). Own code, written from
// MainActivity, WXEntryActivity and QQEntryActivity.
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;

import static standin.Backend.obj;

final class LoginEndpoints {
	private final Backend b;

	LoginEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/updateversion.html", this::updateversion);
		b.route("/FutureMail/logic/futuremail_weixin_get_accesstoken.jsp", this::wxAccessToken);
		b.route("/sns/auth", this::snsAuth);
		b.route("/sns/userinfo", this::snsUserinfo);
		b.route("/FutureMail/logic/futuremail_qq_get_userinfo.jsp", this::qqUserinfo);
		b.route("/qq_app_login/logic/getUTCtime.jsp", r -> Backend.plain(obj("nowtime", Backend.nowSeconds())));
		b.route("/FutureMail/logic/user_unactive.jsp", this::userUnactive);
		b.route("/FutureMail/pgy_futuremail/join2plant.jsp", this::join2plant);
		b.route("/FutureMail/pgy_futuremail/joinplant.jsp", this::joinPage);
		b.routePrefix("/FutureMail/headimg/", r -> Backend.png(Backend.png(r.path, 96)));
		b.routePrefix("/FutureMail/pgy_futuremail/joinimg/", r -> Backend.png(Backend.png("join" + r.path, 160)));
	}

	// MainActivity.checkupdate: POST owner=...; plain JSON, every value read with getString,
	// apkversion parsed as an integer.
	private Reply updateversion(Request r) {
		return Backend.plain(obj(
				"apkname", "shiguangyouju.apk",
				"apkurl", r.base() + "/FutureMail/apk/shiguangyouju.apk",
				"apkversion", Backend.OFFICIAL_VERSION,
				"signture", Backend.OFFICIAL_MD5,
				"packagename", Backend.OFFICIAL_PACKAGE));
	}

	// WXEntryActivity.getAccessToken: GET ?id=3&code=<auth code, plain>; plain JSON, resp read
	// with getInt (0: access_token, openid).
	private Reply wxAccessToken(Request r) {
		String code = r.raw("code");
		if (!Backend.takeWxCode(code)) {
			return Backend.plain(obj("resp", 40029, "msg", "invalid code"));
		}
		User u = b.users.get(b.wxOpenid);
		if (u == null) {
			u = b.addUser(b.wxOpenid, "WX", b.wxNickname, Backend.NEW_USER_JIFEN);
		}
		String token = Backend.serial("WXAT");
		b.wxTokens.put(token, u.openid);
		u.accessToken = token;
		u.loginTime = Backend.nowSeconds();
		return Backend.plain(obj("resp", 0, "access_token", token, "openid", u.openid, "expires_in", 7200, "msg", "ok"));
	}

	/** 0 for a token issued to openid, else the WeChat error code. */
	private int wxTokenError(Request r) {
		String openid = b.wxTokens.get(r.raw("access_token"));
		if (openid == null || b.users.get(openid) == null) {
			return 40001;
		}
		return openid.equals(r.raw("openid")) ? 0 : 40003;
	}

	// WXEntryActivity.isAccessTokenValid: GET ?access_token&openid; plain JSON, errcode (getInt).
	private Reply snsAuth(Request r) {
		int err = wxTokenError(r);
		return Backend.plain(obj("errcode", err, "errmsg", err == 0 ? "ok" : err == 40001 ? "invalid credential" : "invalid openid"));
	}

	// WXEntryActivity.getUserInfo: GET ?access_token&openid; plain JSON with nickname and
	// headimgurl (getString).
	private Reply snsUserinfo(Request r) {
		int err = wxTokenError(r);
		if (err != 0) {
			return Backend.plain(obj("errcode", err, "errmsg", err == 40001 ? "invalid credential" : "invalid openid"));
		}
		User u = b.users.get(r.raw("openid"));
		u.headurl = r.base() + "/FutureMail/headimg/wx_" + Backend.urlenc(u.openid) + ".png";
		return Backend.plain(obj("openid", u.openid, "nickname", u.nickname, "sex", 0, "language", "zh_CN",
				"city", "", "province", "", "country", "CN", "headimgurl", u.headurl,
				"privilege", new ArrayList<>(), "unionid", "wxunion_" + u.openid));
	}

	// QQEntryActivity.getLoginTimeOut: GET with qq_useropenid and qq_userunionid Ende-encoded,
	// user_access_token and access_token_timeout (seconds) plain, qq_username and qq_userimgurl
	// URL-encoded; plain JSON, resp getInt (0: login_timeout getLong, the login time in server
	// seconds that getUTCtime is compared with; 1: errmsg). The token is checked against the QQ
	// stand-in; access_token_timeout is the device's clock, so it is not compared with this one.
	private Reply qqUserinfo(Request r) {
		String openid = r.ende("qq_useropenid");
		String token = r.raw("user_access_token");
		if (openid == null || openid.isEmpty()) {
			return Backend.plain(obj("resp", 1, "errmsg", "缺少用户标识"));
		}
		if (!Backend.qqTokenValid(token, openid)) {
			return Backend.plain(obj("resp", 1, "errmsg", "登录凭证无效，请重新登录"));
		}
		long now = Backend.nowSeconds();
		String name = r.raw("qq_username");
		User u = b.users.get(openid);
		if (u == null) {
			u = b.addUser(openid, "QQ", name, Backend.NEW_USER_JIFEN);
		} else if (!"QQ".equals(u.type)) {
			return Backend.plain(obj("resp", 3, "errmsg", "用户类型不符"));
		}
		if (name != null) {
			u.nickname = name;
		}
		u.headurl = r.raw("qq_userimgurl");
		u.unionid = r.ende("qq_userunionid");
		u.accessToken = token;
		u.loginTime = now;
		return Backend.plain(obj("resp", 0, "login_timeout", now, "msg", "登录成功"));
	}

	// Both login screens: GET ?useropenid=<Ende>&cmdtype=<Ende "uu">; Ende JSON, resp getInt
	// (0 done, 1 failed, 2 no such user).
	private Reply userUnactive(Request r) {
		String openid = r.ende("useropenid");
		if (!"uu".equals(r.ende("cmdtype")) || openid == null) {
			return Backend.ende(obj("resp", 1, "msg", "注销失败"));
		}
		if (b.users.remove(openid) == null) {
			return Backend.ende(obj("resp", 2, "msg", "用户不存在"));
		}
		b.wxTokens.values().removeIf(openid::equals);
		return Backend.ende(obj("resp", 0, "msg", "注销成功"));
	}

	// Both login screens: GET ?user_openid=<plain>&tp=<WX|QQ>; plain JSON, resp getInt (0: not yet
	// joined, 2: joined, both with joinpathurl and joinimgurl; 1: unknown user).
	private Reply join2plant(Request r) {
		User u = b.known(r.raw("user_openid"), r.raw("tp"));
		if (u == null) {
			return Backend.plain(obj("resp", 1, "msg", "用户不存在"));
		}
		String id = Backend.urlenc(u.openid);
		return Backend.plain(obj("resp", u.joined ? 2 : 0,
				"joinpathurl", r.base() + "/FutureMail/pgy_futuremail/joinplant.jsp?user_openid=" + id + "&tp=" + u.type,
				"joinimgurl", r.base() + "/FutureMail/pgy_futuremail/joinimg/" + id + ".png"));
	}

	// The joinpathurl page (JoinPlantActivity's WebView): opening it joins the user.
	private Reply joinPage(Request r) {
		User u = b.known(r.raw("user_openid"), r.raw("tp"));
		if (u == null) {
			return Backend.text(404, "text/html; charset=utf-8", "<html><body>用户不存在</body></html>");
		}
		u.joined = true;
		return Backend.text(200, "text/html; charset=utf-8",
				"<html><body><h3>欢迎 " + u.nickname + " 加入时光星球</h3></body></html>");
	}
}
