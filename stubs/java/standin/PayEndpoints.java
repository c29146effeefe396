// Stand-in for the app's backend: the wish wall and payments. auction_handler.jsp (backing a wish
// with points), UnionWeixinPay (a WeChat prepay order for a charge package or a wish), the demo pay
// server's app_pay.php, and dataprivacy.txt (the one text the code fetches over HTTP rather than in
// a WebView). Orders are only made here; payment is the billing stand-in's (the WeChat SDK
// stand-in), which never pays. Own code, written from WishWallActivity, WebPayActivity,
// PayActivity and the login screens.
package standin;

import standin.Backend.Good;
import standin.Backend.Order;
import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;
import standin.Backend.Wish;

import static standin.Backend.obj;

final class PayEndpoints {
	// The merchant settings the app puts into its PayReq (WXPayEntryActivity) and the demo app id
	// PayActivity registers.
	static final String APP_ID = "YOUR_WX_APP_ID";
	static final String MCH_ID = "YOUR_WX_MCHID";
	static final String DEMO_APP_ID = "YOUR_WX_PAY_APP_ID";
	static final String DEMO_PARTNER_ID = "STANDIN_PARTNER";
	private static final String SIGN_KEY = "standin-sign-key";

	private final Backend b;

	PayEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/auction/auction_handler.jsp", this::auction);
		b.route("/weixin_app_login/UnionWeixinPay", this::unionWeixinPay);
		b.route("/pub_v2/app/app_pay.php", this::appPay);
		b.route("/FutureMail/dataprivacy.txt", r -> Backend.text(200, "text/plain; charset=utf-8",
				"用户隐私数据使用协议\n\n时光邮局只保存登录所需的用户标识、昵称和头像地址，以及您寄出的信件和附件，"
						+ "不会把它们交给第三方。注销后您的账号数据即被删除。"));
	}

	// WishWallActivity.takeout_jifen: POST cmdtype "seckill", useropenid, auction_id (Ende); PLAIN
	// JSON: resp "0" with newjifen as a string; "3" msg and newjifen (getInt); "2" msg for an
	// unknown wish or user.
	private Reply auction(Request r) {
		if (!"seckill".equals(r.ende("cmdtype"))) {
			return Backend.plain(obj("resp", "9", "msg", "未知的操作"));
		}
		User u = b.users.get(r.ende("useropenid"));
		if (u == null) {
			return Backend.plain(obj("resp", "2", "msg", "用户不存在，请重新登录"));
		}
		Wish w = b.wishes.get(r.ende("auction_id"));
		if (w == null) {
			return Backend.plain(obj("resp", "2", "msg", "这个心愿不存在"));
		}
		if (u.jifen < w.jifen) {
			return Backend.plain(obj("resp", "3", "msg", "光年不足，支持《" + w.title + "》需要 " + w.jifen + " 光年，您现有 "
					+ u.jifen + " 光年", "newjifen", u.jifen));
		}
		u.jifen -= w.jifen;
		w.raised += w.jifen;
		w.backers.add(u.openid);
		return Backend.plain(obj("resp", "0", "msg", "已支持心愿《" + w.title + "》", "newjifen", String.valueOf(u.jifen)));
	}

	// WebPayActivity / WishWallActivity wxpay: POST pay_goodid, pay_type, useropenid (plain);
	// Ende JSON {resp, prepay_id, noncestr, timestamp, paysign} (getString). The app builds a PayReq
	// whenever "resp" is present, so a refusal (unknown user or goods) is an HTTP 400 instead, which
	// the app shows as 服务器请求错误.
	private Reply unionWeixinPay(Request r) {
		User u = b.users.get(r.raw("useropenid"));
		String goodid = r.raw("pay_goodid");
		Good g = goodid != null && goodid.matches("\\d{1,9}") ? b.goods.get(Integer.parseInt(goodid)) : null;
		if (u == null || g == null) {
			return Backend.text(400, "text/plain; charset=utf-8", u == null ? "unknown user" : "unknown goods");
		}
		Order o = order(u.openid, goodid, g.fee);
		String sign = sign(APP_ID, MCH_ID, o);
		return Backend.ende(obj("resp", "0", "msg", g.name, "prepay_id", o.prepayid, "noncestr", o.noncestr,
				"timestamp", o.timestamp, "paysign", sign));
	}

	// PayActivity: GET; plain JSON {appid, partnerid, prepayid, noncestr, timestamp, package, sign}
	// (an error would carry retcode and retmsg instead).
	private Reply appPay(Request r) {
		Order o = order(null, "demo", 1);
		return Backend.plain(obj("appid", DEMO_APP_ID, "partnerid", DEMO_PARTNER_ID, "prepayid", o.prepayid,
				"noncestr", o.noncestr, "timestamp", o.timestamp, "package", "Sign=WXPay",
				"sign", sign(DEMO_APP_ID, DEMO_PARTNER_ID, o)));
	}

	private Order order(String openid, String goodid, int fee) {
		Order o = new Order(Backend.serial("wx"), openid, goodid, fee, Backend.serial("").toLowerCase(),
				String.valueOf(Backend.nowSeconds()));
		b.orders.add(o);
		return o;
	}

	private static String sign(String appid, String partnerid, Order o) {
		return Backend.md5Upper("appid=" + appid + "&noncestr=" + o.noncestr + "&package=Sign=WXPay&partnerid=" + partnerid
				+ "&prepayid=" + o.prepayid + "&timestamp=" + o.timestamp + "&key=" + SIGN_KEY);
	}
}
