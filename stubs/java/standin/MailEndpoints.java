// Stand-in for the app's backend: tickets and mails. FutureMail_Action_Ticket (one-time tickets per
// user and action), FutureMail_Create (time mails with their attachments), FutureMail_Get_NewMail,
// FutureMail_ReadMail and FutureMail_LikeMail (public mails of other users). Own code, written from
// SentActivity, AboutActivity, ShowMailContentActivity and ChatBotActivity.
package standin;

import standin.Backend.Attachment;
import standin.Backend.Mail;
import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static standin.Backend.obj;

final class MailEndpoints {
	static final List<String> ACTIONS = Arrays.asList("createmail", "getmail", "readmail", "likemail", "chatbot");

	private final Backend b;

	MailEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/FutureMail_Action_Ticket", this::ticket);
		b.route("/FutureMail/FutureMail_Create", this::create);
		b.route("/FutureMail/FutureMail_Get_NewMail", this::getNewMail);
		b.route("/FutureMail/FutureMail_ReadMail", this::readMail);
		b.route("/FutureMail/FutureMail_LikeMail", this::likeMail);
	}

	// POST action_name, user_openid, user_type (Ende); Ende JSON {resp, msg, ticket}: 0 a ticket,
	// 2 unknown user, 9 unknown action. ShowMailContentActivity.get_CommentMailTicket (the comment
	// button) sends action_name "commenmail" and the other fields plain and parses plain JSON.
	private Reply ticket(Request r) {
		if ("commenmail".equals(r.raw("action_name"))) {
			User u = b.known(r.raw("user_openid"), r.raw("user_type"));
			if (u == null) {
				return Backend.plain(obj("resp", "2", "msg", "用户不存在，请重新登录"));
			}
			return Backend.plain(obj("resp", "0", "msg", "ok",
					"ticket", Backend.issue(b.tickets, "TK", u.openid, "commentmail")));
		}
		String action = r.ende("action_name");
		if (!ACTIONS.contains(action)) {
			return Backend.ende(obj("resp", "9", "msg", "未知的操作"));
		}
		User u = b.known(r.ende("user_openid"), r.ende("user_type"));
		if (u == null) {
			return Backend.ende(obj("resp", "2", "msg", "用户不存在，请重新登录"));
		}
		return Backend.ende(obj("resp", "0", "msg", "ok", "ticket", Backend.issue(b.tickets, "TK", u.openid, action)));
	}

	// SentActivity.do_sendmail through HttpRequestUtil: POST sendto, sendtime, fromwho, ispublic,
	// mailcontent, user_type, ticket, version, isattche, imageattche, audioattche (all Ende); Ende
	// JSON {resp, msg} read with getString: 0 stored, 2 a refused field or user, 5 a missing or
	// spent ticket.
	private Reply create(Request r) {
		String openid = r.ende("fromwho");
		User u = b.known(openid, r.ende("user_type"));
		if (u == null) {
			return refuse("2", "用户不存在，请重新登录");
		}
		if (!Backend.take(b.tickets, r.ende("ticket"), openid, "createmail")) {
			return refuse("5", "发送凭证无效或已用过，请重新发送");
		}
		String sendto = r.ende("sendto");
		if (sendto == null || !sendto.matches("[A-Za-z0-9_.\\-]+@([A-Za-z0-9\\-]+\\.)+[A-Za-z]{2,}")) {
			return refuse("2", "收件地址格式不正确");
		}
		String sendtime = r.ende("sendtime");
		if (Backend.parseSendtime(sendtime) == null) {
			return refuse("2", "发送时间格式不正确");
		}
		if (!Backend.day(sendtime).isAfter(LocalDate.now())) {
			return refuse("2", "发送时间必须晚于今天");
		}
		String content = r.ende("mailcontent");
		if (content == null || content.trim().isEmpty()) {
			return refuse("2", "信件内容为空");
		}
		String ispublic = r.ende("ispublic");
		if (!"0".equals(ispublic) && !"1".equals(ispublic)) {
			return refuse("2", "公开标志不正确");
		}
		String image = orEmpty(r.ende("imageattche"));
		String audio = orEmpty(r.ende("audioattche"));
		boolean hasAttachment = !image.isEmpty() || !audio.isEmpty();
		if (!(hasAttachment ? "1" : "0").equals(r.ende("isattche"))) {
			return refuse("2", "附件标志与附件不符");
		}
		if (!usable(image, openid, "image") || !usable(audio, openid, "audio")) {
			return refuse("2", "附件不存在或已经用过");
		}
		Mail m = new Mail(b.nextMailId++, openid, u.type, sendto, sendtime, "1".equals(ispublic), content, image, audio,
				r.base() + "/FutureMail/logic/commentmail.jsp");
		b.mails.add(m);
		for (String s : new String[] {image, audio}) {
			if (!s.isEmpty()) {
				b.attachments.get(s).mailId = m.id;
			}
		}
		return Backend.ende(obj("resp", "0", "msg",
				"信件已存入时光邮局，将于 " + sendtime.substring(0, 10) + " 寄往 " + sendto + (m.ispublic ? "（公开信）" : "")));
	}

	private static Reply refuse(String resp, String msg) {
		return Backend.ende(obj("resp", resp, "msg", msg));
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	private boolean usable(String serial, String openid, String kind) {
		if (serial.isEmpty()) {
			return true;
		}
		Attachment a = b.attachments.get(serial);
		return a != null && a.owner.equals(openid) && a.kind.equals(kind) && a.mailId == null;
	}

	// AboutActivity.do_get_maildata: POST version, user_openid, user_type, ticket (Ende); Ende JSON
	// {resp, msg, mail_newdata[], mail_readdata[]}: 0, or 3 when this user already fetched today
	// (same lists); 2 unknown user, 5 bad ticket. Items: mail_id, mail_likes, mail_comments,
	// mail_isread (getInt); mail_sendtime, mail_comment_link, mail_content (getString); read ones
	// also mail_readtime.
	private Reply getNewMail(Request r) {
		String openid = r.ende("user_openid");
		User u = b.known(openid, r.ende("user_type"));
		if (u == null) {
			return refuse("2", "用户不存在，请重新登录");
		}
		if (!Backend.take(b.tickets, r.ende("ticket"), openid, "getmail")) {
			return refuse("5", "凭证无效，请重试");
		}
		List<Object> fresh = new ArrayList<>();
		List<Object> read = new ArrayList<>();
		for (Mail m : b.mails) {
			if (!m.ispublic || m.sender.equals(openid)) {
				continue;
			}
			Long readAt = m.readers.get(openid);
			Map<String, Object> item = obj("mail_id", m.id,
					"mail_sendtime", m.sendtime.length() == 10 ? m.sendtime + " 00:00:00" : m.sendtime,
					"mail_likes", m.likes.size(), "mail_comments", m.comments.size(),
					"mail_comment_link", m.commentLink, "mail_isread", readAt == null ? 0 : 1, "mail_content", m.content);
			if (readAt == null) {
				fresh.add(item);
			} else {
				item.put("mail_readtime", Backend.format("yyyy-MM-dd HH:mm:ss", readAt));
				read.add(item);
			}
		}
		String today = LocalDate.now().toString();
		boolean again = today.equals(u.lastFetchDay);
		u.lastFetchDay = today;
		return Backend.ende(obj("resp", again ? "3" : "0",
				"msg", again ? "您今天已经获取过数据" : "收到 " + fresh.size() + " 封新的公开信",
				"mail_newdata", fresh, "mail_readdata", read));
	}

	/** A public mail of another user (or the reader's own), or null. */
	private Mail readable(Request r, String openid) {
		String id = r.ende("mailid");
		for (Mail m : b.mails) {
			if (String.valueOf(m.id).equals(id) && (m.ispublic || m.sender.equals(openid))) {
				return m;
			}
		}
		return null;
	}

	// ShowMailContentActivity.do_readmail: POST version, user_openid, user_type, ticket,
	// action_name, mailid (Ende); Ende JSON {resp, msg, mailcontent, alreadylike "yes"|"no"}; only
	// resp 0 is used. Records the read.
	private Reply readMail(Request r) {
		String openid = r.ende("user_openid");
		if (b.known(openid, r.ende("user_type")) == null) {
			return refuse("2", "用户不存在，请重新登录");
		}
		if (!Backend.take(b.tickets, r.ende("ticket"), openid, "readmail")) {
			return refuse("5", "凭证无效，请重试");
		}
		Mail m = readable(r, openid);
		if (m == null) {
			return refuse("2", "信件不存在");
		}
		m.readers.putIfAbsent(openid, Backend.nowMillis());
		return Backend.ende(obj("resp", "0", "msg", "ok", "mailcontent", m.content,
				"alreadylike", m.likes.contains(openid) ? "yes" : "no"));
	}

	// ShowMailContentActivity.do_likemail: same fields with action_name likemail; Ende JSON
	// {resp, msg, likes}: 0 counted, 4 already liked (one like per user and mail).
	private Reply likeMail(Request r) {
		String openid = r.ende("user_openid");
		if (b.known(openid, r.ende("user_type")) == null) {
			return refuse("2", "用户不存在，请重新登录");
		}
		if (!Backend.take(b.tickets, r.ende("ticket"), openid, "likemail")) {
			return refuse("5", "凭证无效，请重试");
		}
		Mail m = readable(r, openid);
		if (m == null) {
			return refuse("2", "信件不存在");
		}
		if (!m.likes.add(openid)) {
			return refuse("4", "您已经赞过这封信了");
		}
		return Backend.ende(obj("resp", "0", "msg", "点赞成功", "likes", m.likes.size()));
	}
}
