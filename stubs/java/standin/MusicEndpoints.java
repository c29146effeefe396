// Stand-in for the app's backend: music. FutureMail_QueryURI (the catalogue and what this user has
// bought) and the download URL that FutureMail_Takeoutjifen's download_music hands out (the track's
// bytes for a one-time ticket; the purchase is recorded there). Own code, written from
// PlayMusicActivity.
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.Track;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.List;

import static standin.Backend.obj;

final class MusicEndpoints {
	static final String DOWNLOAD_PATH = "/FutureMail/music/download";

	private final Backend b;

	MusicEndpoints(Backend b) {
		this.b = b;
		b.route("/FutureMail/FutureMail_QueryURI", this::queryUri);
		b.route(DOWNLOAD_PATH, this::download);
	}

	// PlayMusicActivity.get_musiclist: POST useropenid ("nologin" when logged out), query_type
	// "music_list" (Ende); Ende JSON {resp "0", msg, musiclist [{music_serial, music_name,
	// music_order (getInt), music_detail}], user_downlist [{music_serial}]}.
	private Reply queryUri(Request r) {
		if (!"music_list".equals(r.ende("query_type"))) {
			return Backend.ende(obj("resp", "2", "msg", "未知的查询"));
		}
		User u = b.users.get(r.ende("useropenid"));
		List<Object> list = new ArrayList<>();
		for (Track t : b.tracks.values()) {
			list.add(obj("music_serial", t.serial, "music_name", t.name, "music_order", t.order, "music_detail", t.detail));
		}
		List<Object> down = new ArrayList<>();
		if (u != null) {
			for (String s : u.music) {
				down.add(obj("music_serial", s));
			}
		}
		return Backend.ende(obj("resp", "0", "msg", "ok", "musiclist", list, "user_downlist", down));
	}

	// PlayMusicActivity.Th_download_music: POST to downloadurl, a form written by hand: musicserial,
	// ticket, useropenid, usertype (Ende). For a valid ticket: 200, the bytes with Content-Length
	// and "Content-Disposition: attachment; filename=<serial>.dat" (unquoted: the app keeps quotes
	// in the name). Otherwise (also for a user the server knows under another type) 403.
	private Reply download(Request r) {
		String openid = r.ende("useropenid");
		String serial = r.ende("musicserial");
		Track t = serial == null ? null : b.tracks.get(serial);
		User u = b.known(openid, r.ende("usertype"));
		if (t == null || u == null || !Backend.take(b.downloadTickets, r.ende("ticket"), openid, serial)) {
			return Backend.text(403, "text/plain; charset=utf-8", "download refused");
		}
		u.music.add(serial);
		Reply rep = new Reply(200, "application/octet-stream", t.data);
		rep.headers.put("Content-Disposition", "attachment; filename=" + serial + ".dat");
		return rep;
	}
}
