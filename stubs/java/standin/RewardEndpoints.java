// Stand-in for the app's backend: rewards for watching ads. RewardVideo (the list of reward
// entries, one-time grant serials, and the grant that adds the entry's points). Own code, written
// from RewardAdsActivity and UnifiedSplashPortraitActivity.
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.Reward;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.List;

import static standin.Backend.obj;

final class RewardEndpoints {
	private final Backend b;

	RewardEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/RewardVideo", this::rewardVideo);
	}

	// POST user_openid, user_type ("no_login"/"no_type" when logged out), cmd_type, and for
	// serial and grant postid, video_type, grant_serial (all Ende); Ende JSON, resp getString.
	//  reward_list: 0 rewards_count (getInt), rewardlist [{postid, jifen (getInt), desc, reurl,
	//  type 激励视频|开屏广告, order (getInt)}].
	//  reward_serial: 0 grantserial (one-time, for this user and postid); 4 not logged in;
	//  5 unknown postid.
	//  reward_grant: 0 newjifen (getInt), msg; 3 a wrong or spent serial; 4 not logged in.
	// video_type is not checked: the splash screen sends 开屏视频 for the entry typed 开屏广告.
	private Reply rewardVideo(Request r) {
		String cmd = String.valueOf(r.ende("cmd_type"));
		if (cmd.equals("reward_list")) {
			List<Object> list = new ArrayList<>();
			for (Reward w : b.rewards.values()) {
				list.add(obj("postid", w.postid, "jifen", w.jifen, "desc", w.desc, "reurl", w.reurl, "type", w.type,
						"order", w.order));
			}
			return Backend.ende(obj("resp", "0", "msg", "ok", "rewards_count", list.size(), "rewardlist", list));
		}
		if (!cmd.equals("reward_serial") && !cmd.equals("reward_grant")) {
			return Backend.ende(obj("resp", "9", "msg", "未知的操作"));
		}
		User u = b.known(r.ende("user_openid"), r.ende("user_type"));
		if (u == null) {
			return Backend.ende(obj("resp", "4", "msg", "登录后才能获得光年"));
		}
		String postid = r.ende("postid");
		Reward w = postid == null ? null : b.rewards.get(postid);
		if (cmd.equals("reward_serial")) {
			if (w == null) {
				return Backend.ende(obj("resp", "5", "msg", "没有这个奖励"));
			}
			return Backend.ende(obj("resp", "0", "msg", "ok", "grantserial", Backend.issue(b.rewardSerials, "GR", u.openid, postid)));
		}
		if (w == null || !Backend.take(b.rewardSerials, r.ende("grant_serial"), u.openid, postid)) {
			return Backend.ende(obj("resp", "3", "msg", "验证授权码不正确"));
		}
		u.jifen += w.jifen;
		return Backend.ende(obj("resp", "0", "msg", "恭喜获得 " + w.jifen + " 光年", "newjifen", u.jifen));
	}
}
