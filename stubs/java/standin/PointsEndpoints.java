// Stand-in for the app's backend: points (光年) and what they pay for. FutureMail_Takeoutjifen
// (balance, upload and music cost queries and charges), GetUploadSrv and the upload address it
// names (photo and voice attachments), FutureMail_ChatBot_client (the chat bot; its answer is the
// one plain stand-in: made from the question, as no language model can be had here). Own code,
// written from SentActivity, AudioRecordActivity, ChatBotActivity and PlayMusicActivity.
package standin;

import standin.Backend.Attachment;
import standin.Backend.Part;
import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.Track;
import standin.Backend.User;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static standin.Backend.obj;

final class PointsEndpoints {
	static final String UPLOAD_PATH = "/FutureMail/UploadAttche";

	private final Backend b;

	PointsEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/FutureMail_Takeoutjifen", this::takeoutjifen);
		b.route("/FutureMail/GetUploadSrv", this::getUploadSrv);
		b.route(UPLOAD_PATH, this::upload);
		b.route("/FutureMail/FutureMail_ChatBot_client", this::chatbot);
	}

	// POST cmdtype, useropenid (+ musicserial for music), all Ende; Ende JSON, resp read with
	// getString. Unknown user: resp 2 with msg.
	//  query_user_jifen (ChatBotActivity): 0 msg, jifen (a string, Integer.valueOf).
	//  query_upload_image_jifen / query_upload_audio_jifen: 0 msg (cost and balance).
	//  upload_image / upload_audio: 0 uploadserial, newjifen (getInt); 3 msg, newjifen (getInt).
	//  query_download_music_jifen: 0 msg (cost and balance); 2 unknown track.
	//  download_music: 0 downloadurl, msg = a one-time download ticket, newjifen as a string;
	//  3 msg, newjifen (getInt); 7 already bought; 8 track gone.
	private Reply takeoutjifen(Request r) {
		String cmd = String.valueOf(r.ende("cmdtype"));
		User u = b.users.get(r.ende("useropenid"));
		if (u == null) {
			return Backend.ende(obj("resp", "2", "msg", "没有数据(用户不存在)"));
		}
		switch (cmd) {
			case "query_user_jifen":
				return Backend.ende(obj("resp", "0", "msg", "您现有 " + u.jifen + " 光年", "jifen", String.valueOf(u.jifen)));
			case "query_upload_image_jifen":
			case "query_upload_audio_jifen": {
				boolean image = cmd.contains("image");
				int cost = image ? Backend.IMAGE_COST : Backend.AUDIO_COST;
				return Backend.ende(obj("resp", "0",
						"msg", "上传" + (image ? "图片" : "录音") + "附件需要 " + cost + " 光年，您现有 " + u.jifen + " 光年",
						"jifen", String.valueOf(u.jifen), "needjifen", String.valueOf(cost)));
			}
			case "upload_image":
			case "upload_audio": {
				boolean image = cmd.equals("upload_image");
				int cost = image ? Backend.IMAGE_COST : Backend.AUDIO_COST;
				if (u.jifen < cost) {
					return short_(u, cost);
				}
				u.jifen -= cost;
				String serial = Backend.issue(b.uploadSerials, "UP", u.openid, image ? "image" : "audio");
				return Backend.ende(obj("resp", "0", "msg", "已扣除 " + cost + " 光年", "uploadserial", serial, "newjifen", u.jifen));
			}
			case "query_download_music_jifen": {
				Track t = b.tracks.get(r.ende("musicserial"));
				if (t == null) {
					return Backend.ende(obj("resp", "2", "msg", "没有找到数据"));
				}
				return Backend.ende(obj("resp", "0",
						"msg", "下载《" + t.name + "》需要 " + t.jifen + " 光年，您现有 " + u.jifen + " 光年",
						"jifen", String.valueOf(u.jifen), "needjifen", String.valueOf(t.jifen)));
			}
			case "download_music": {
				Track t = b.tracks.get(r.ende("musicserial"));
				if (t == null) {
					return Backend.ende(obj("resp", "8", "msg", "这首音乐已经下架了"));
				}
				if (u.music.contains(t.serial)) {
					return Backend.ende(obj("resp", "7", "msg", "您已经购买过《" + t.name + "》"));
				}
				if (u.jifen < t.jifen) {
					return short_(u, t.jifen);
				}
				u.jifen -= t.jifen;
				String ticket = Backend.issue(b.downloadTickets, "DL", u.openid, t.serial);
				return Backend.ende(obj("resp", "0", "downloadurl", r.base() + MusicEndpoints.DOWNLOAD_PATH,
						"msg", ticket, "newjifen", String.valueOf(u.jifen)));
			}
			default:
				return Backend.ende(obj("resp", "9", "msg", "未知的操作"));
		}
	}

	private static Reply short_(User u, int cost) {
		return Backend.ende(obj("resp", "3", "msg", "光年不足，需要 " + cost + " 光年，您现有 " + u.jifen + " 光年，请先获取光年",
				"newjifen", u.jifen));
	}

	// Getuploadsrv: GET ?para1=getsrv; plain JSON {retcode (optInt), para1 = the upload address}.
	private Reply getUploadSrv(Request r) {
		if (!"getsrv".equals(r.raw("para1"))) {
			return Backend.plain(obj("retcode", 1, "para1", "", "retmsg", "unknown para1"));
		}
		return Backend.plain(obj("retcode", 0, "para1", r.base() + UPLOAD_PATH));
	}

	// Uploadimage / Uploadaudio: POST <upload address>?uploadserial=<serial, plain>, multipart
	// field "file". Ende JSON: {resp "0", attcheserial, msg} for a valid unused serial (the file is
	// stored, the serial spent), {resp "2", msg} for a bad serial; HTTP 412 for a file over the
	// limit (the serial stays valid).
	private Reply upload(Request r) {
		String serial = r.raw("uploadserial");
		Backend.Grant g = serial == null ? null : b.uploadSerials.get(serial);
		Part file = Backend.multipart(r, "file");
		if (g == null || file == null) {
			return Backend.ende(obj("resp", "2", "msg", "上传序列号无效"));
		}
		if (file.data.length > b.uploadLimit) {
			return Backend.text(412, "text/plain; charset=utf-8", "file too large");
		}
		b.uploadSerials.remove(serial);
		Attachment a = new Attachment(Backend.serial("AT"), g.openid, g.what, file.filename, file.contentType, file.data);
		b.attachments.put(a.serial, a);
		return Backend.ende(obj("resp", "0", "attcheserial", a.serial, "msg", "上传成功"));
	}

	// ChatBotActivity.do_chat: POST version, user_openid, user_type, ticket, action_name, quest
	// (URL-encoded, then Ende), model, echo, max_tokens (Ende); Ende JSON read with getString:
	// 0 text, fat (cost), newjifen; 3 balance short; 9 text without cost; 2 unknown user; 5 bad
	// ticket.
	private Reply chatbot(Request r) {
		String openid = r.ende("user_openid");
		User u = b.known(openid, r.ende("user_type"));
		if (u == null) {
			return Backend.ende(obj("resp", "2", "msg", "用户不存在，请重新登录"));
		}
		if (!Backend.take(b.tickets, r.ende("ticket"), openid, "chatbot")) {
			return Backend.ende(obj("resp", "5", "msg", "凭证无效，请重试"));
		}
		String quest = r.ende("quest");
		quest = quest == null ? "" : URLDecoder.decode(quest, StandardCharsets.UTF_8).trim();
		if (quest.isEmpty()) {
			return Backend.ende(obj("resp", "9", "text", "\n请先写下你的问题。"));
		}
		int len = quest.codePointCount(0, quest.length());
		int fat = Backend.CHAT_BASE_COST + len;
		if (u.jifen < fat) {
			return Backend.ende(obj("resp", "3", "msg", "能量不足", "newjifen", String.valueOf(u.jifen)));
		}
		u.jifen -= fat;
		String text = "\n你问的是：“" + quest + "”（" + len + " 个字）。\n"
				+ "我是时光邮局的聊天替身，不会联网思考，只能替你把这个问题收好。"
				+ "不如把它写进一封寄给未来的信里，让以后的自己来回答吧。";
		return Backend.ende(obj("resp", "0", "text", text, "fat", String.valueOf(fat), "newjifen", String.valueOf(u.jifen)));
	}
}
