// Stand-in for the app's backend (core): one small HTTPS server that answers every https URL the
// app's code names (the mail server under /FutureMail/, /qq_app_login/ and /weixin_app_login/, the
// WeChat web API under /sns/ and the demo pay server under /pub_v2/). Own code, written from the
// app's callers. Every host name maps to this one server (the JVM's hosts file), so it routes by
// path only.
//
// This file holds the state (users and points, tickets, mails, uploads, music, rewards, wishes,
// orders), TLS start-up, routing, form and multipart parsing, the Ende helpers and the images.
// The endpoints live in one file per area: LoginEndpoints, MailEndpoints, PointsEndpoints,
// MusicEndpoints, RewardEndpoints, PayEndpoints.
//
// Settings (system properties): standin.ip (default 127.0.0.1), standin.port (default 443),
// standin.keystore (PKCS12, password "changeit", default target/standin.p12).
package standin;

import com.alritra.shiguangyouju.util.Ende;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	// Points (光年) a user gets when the server first sees them, and the prices of the services.
	public static final int NEW_USER_JIFEN = 300;
	public static final int IMAGE_COST = 50;
	public static final int AUDIO_COST = 50;
	// The chat bot charges CHAT_BASE_COST plus one point per character of the question.
	public static final int CHAT_BASE_COST = 10;
	// The official release that updateversion.html names (package and MD5 signature as the app's
	// code names them in MainActivity).
	public static final String OFFICIAL_PACKAGE = "com.alritra.shiguangyouju";
	public static final String OFFICIAL_MD5 = "f23d11ab75a00d62ddb7fe75a150c063";
	public static final String OFFICIAL_VERSION = "1";

	public static class User {
		public final String openid;
		public String type;
		public String nickname;
		public String headurl;
		public String unionid;
		public String accessToken;
		public int jifen;
		// Server clock, seconds, of the last login.
		public long loginTime;
		// Set once the user has opened the join page (join2plant.jsp then answers 2).
		public boolean joined;
		// Music serials the user has bought and downloaded.
		public final Set<String> music = new LinkedHashSet<>();
		String lastFetchDay;

		User(String openid, String type, String nickname, int jifen) {
			this.openid = openid;
			this.type = type;
			this.nickname = nickname;
			this.jifen = jifen;
		}
	}

	public static class Mail {
		public final int id;
		public final String sender;
		public final String sendertype;
		public final String recipient;
		// As the app sent it: "yyyy-MM-dd HH:mm:ss" for a period, "yyyy-MM-dd" for a picked day.
		public final String sendtime;
		public final boolean ispublic;
		public final String content;
		// Attachment serials, "" for none.
		public final String imageattche;
		public final String audioattche;
		public final String commentLink;
		// Server clock, milliseconds, when the mail was posted.
		public final long posttime;
		public final Set<String> likes = new LinkedHashSet<>();
		public final List<String> comments = new ArrayList<>();
		// openid of each reader -> when they first read it (milliseconds).
		public final Map<String, Long> readers = new LinkedHashMap<>();

		Mail(int id, String sender, String sendertype, String recipient, String sendtime, boolean ispublic,
				String content, String imageattche, String audioattche, String commentLink) {
			this.id = id;
			this.sender = sender;
			this.sendertype = sendertype;
			this.recipient = recipient;
			this.sendtime = sendtime;
			this.ispublic = ispublic;
			this.content = content;
			this.imageattche = imageattche;
			this.audioattche = audioattche;
			this.commentLink = commentLink;
			this.posttime = nowMillis();
		}
	}

	public static class Attachment {
		public final String serial;
		public final String owner;
		// "image" or "audio".
		public final String kind;
		public final String filename;
		public final String contentType;
		public final byte[] data;
		// The mail that carries it, or null while unused.
		public Integer mailId;

		Attachment(String serial, String owner, String kind, String filename, String contentType, byte[] data) {
			this.serial = serial;
			this.owner = owner;
			this.kind = kind;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	public static class Track {
		public final String serial;
		public final String name;
		public final int order;
		public final String detail;
		public final int jifen;
		public final byte[] data;

		Track(String serial, String name, int order, String detail, int jifen) {
			this.serial = serial;
			this.name = name;
			this.order = order;
			this.detail = detail;
			this.jifen = jifen;
			this.data = wav(220 + 110 * order);
		}
	}

	public static class Reward {
		public final String postid;
		public final int jifen;
		public final String desc;
		public final String reurl;
		// 激励视频 or 开屏广告
		public final String type;
		public final int order;

		Reward(String postid, int jifen, String desc, String reurl, String type, int order) {
			this.postid = postid;
			this.jifen = jifen;
			this.desc = desc;
			this.reurl = reurl;
			this.type = type;
			this.order = order;
		}
	}

	public static class Wish {
		public final String id;
		public final String title;
		public final int jifen;
		public final int goodid;
		public int raised;
		public final List<String> backers = new ArrayList<>();

		Wish(String id, String title, int jifen, int goodid) {
			this.id = id;
			this.title = title;
			this.jifen = jifen;
			this.goodid = goodid;
		}
	}

	public static class Good {
		public final int id;
		public final String name;
		// Price in fen.
		public final int fee;

		Good(int id, String name, int fee) {
			this.id = id;
			this.name = name;
			this.fee = fee;
		}
	}

	public static class Order {
		public final String prepayid;
		public final String openid;
		public final String goodid;
		public final int fee;
		public final String noncestr;
		public final String timestamp;
		// The billing stand-in never pays.
		public boolean paid;

		Order(String prepayid, String openid, String goodid, int fee, String noncestr, String timestamp) {
			this.prepayid = prepayid;
			this.openid = openid;
			this.goodid = goodid;
			this.fee = fee;
			this.noncestr = noncestr;
			this.timestamp = timestamp;
		}
	}

	// A one-time grant: a ticket, upload serial, download ticket or reward serial, for one user and
	// one purpose (the action, attachment kind, music serial or reward postid).
	static final class Grant {
		final String openid;
		final String what;

		Grant(String openid, String what) {
			this.openid = openid;
			this.what = what;
		}
	}

	// ---- state (guarded by this) ----
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Mail> mails = new ArrayList<>();
	int nextMailId;
	final Map<String, Grant> tickets = new HashMap<>();
	final Map<String, Grant> uploadSerials = new HashMap<>();
	final Map<String, Attachment> attachments = new LinkedHashMap<>();
	final Map<String, Track> tracks = new LinkedHashMap<>();
	final Map<String, Grant> downloadTickets = new HashMap<>();
	final Map<String, Reward> rewards = new LinkedHashMap<>();
	final Map<String, Grant> rewardSerials = new HashMap<>();
	final Map<String, String> wxTokens = new HashMap<>();
	final Map<String, Wish> wishes = new LinkedHashMap<>();
	final Map<Integer, Good> goods = new LinkedHashMap<>();
	final List<Order> orders = new ArrayList<>();

	// The WeChat account the WeChat stand-in signs in: an auth code it issued is exchanged for a
	// token of this openid (a new user gets wxNickname). Set again by reset().
	public volatile String wxOpenid;
	public volatile String wxNickname;
	// Upload size limit in bytes; a larger file gets HTTP 412.
	public volatile int uploadLimit;

	private static final String SERVER_KEY = "standin.server";
	private static Backend instance;
	private HttpsServer server;
	private final Map<String, Endpoint> routes = new HashMap<>();
	private final Map<String, Endpoint> prefixRoutes = new LinkedHashMap<>();

	private Backend() {
		reset();
		new LoginEndpoints(this);
		new MailEndpoints(this);
		new PointsEndpoints(this);
		new MusicEndpoints(this);
		new RewardEndpoints(this);
		new PayEndpoints(this);
	}

	// ---- start-up ----

	/** Starts the server once (later calls return the running one). */
	public static synchronized Backend start() {
		if (instance == null) {
			Backend b = new Backend();
			try {
				b.listen();
			} catch (Exception e) {
				throw new IllegalStateException("server stand-in did not start: " + e, e);
			}
			instance = b;
		}
		return instance;
	}

	/** Stops the server, for a run with no server reachable; start() brings up a new one. */
	public static synchronized void stop() {
		Object running = System.getProperties().remove(SERVER_KEY);
		if (running instanceof HttpsServer) {
			((HttpsServer) running).stop(0);
		}
		instance = null;
	}

	/** The running server (started on first use). */
	public static Backend get() {
		return start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("server stand-in listening on https://" + System.getProperty("standin.ip", "127.0.0.1")
				+ ":" + Integer.getInteger("standin.port", 443));
		new CountDownLatch(1).await();
	}

	private void listen() throws Exception {
		// A test host that loads this class again in a new class loader (a new Robolectric sandbox,
		// with its own app and SDK stand-ins) gets the one listening server handed over to it.
		Object running = System.getProperties().get(SERVER_KEY);
		if (running instanceof HttpsServer) {
			server = (HttpsServer) running;
			server.removeContext("/");
			server.createContext("/", this::exchange);
			return;
		}
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.p12"))) {
			ks.load(in, pw);
		}
		// The JDK's own TLS provider, also where a test host puts another provider first.
		SSLContext ssl;
		KeyManagerFactory kmf;
		try {
			ssl = SSLContext.getInstance("TLS", "SunJSSE");
			kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		} catch (java.security.GeneralSecurityException e) {
			ssl = SSLContext.getInstance("TLS");
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		}
		kmf.init(ks, pw);
		ssl.init(kmf.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first, and the JDK's TLS classes cannot set up their EC groups
		// with its parameters: they are set up once here (a first engine) without it.
		java.security.Provider[] all = java.security.Security.getProviders();
		for (java.security.Provider p : all) {
			if (p.getName().startsWith("Conscrypt")) {
				java.security.Security.removeProvider(p.getName());
			}
		}
		ssl.createSSLEngine();
		for (int i = 0; i < all.length; i++) {
			if (java.security.Security.getProvider(all[i].getName()) == null) {
				java.security.Security.insertProviderAt(all[i], i + 1);
			}
		}
		InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")),
				Integer.getInteger("standin.port", 443));
		server = HttpsServer.create(addr, 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::exchange);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		// The server's dispatcher thread inherits daemon status from the thread that starts it.
		Thread starter = new Thread(server::start, "standin-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
		System.getProperties().put(SERVER_KEY, server);
	}

	// ---- test-facing API ----

	/** Drops all users, mails, uploads, tickets and orders and seeds the catalogue and settings again. */
	public synchronized void reset() {
		wxOpenid = "oWX_standin_0001";
		wxNickname = "微信用户";
		uploadLimit = 2 * 1024 * 1024;
		users.clear();
		mails.clear();
		nextMailId = 1001;
		tickets.clear();
		uploadSerials.clear();
		attachments.clear();
		downloadTickets.clear();
		rewardSerials.clear();
		wxTokens.clear();
		orders.clear();
		tracks.clear();
		rewards.clear();
		wishes.clear();
		goods.clear();
		// The two preset serials are the ones PlayMusicActivity's img_pl01 and img_pl02 buy.
		addTrack(new Track("JKNVJAWE7F7834GALK", "星河晚风", 1, "预置曲目一：夜里的风吹过银河", 100));
		addTrack(new Track("BNIKD893HDWKOJHWOK", "银河夜曲", 2, "预置曲目二：写给远方的夜曲", 100));
		addTrack(new Track("QWEPOI2837HFNVBXZM", "时光慢递", 3, "一封信走了十年", 80));
		addTrack(new Track("ZXCVBN5678LKJHGFDS", "未来来信", 4, "收到来自未来的自己的信", 120));
		addReward(new Reward("RV_POST_01", 30, "看完视频可获得 ", "", "激励视频", 1));
		addReward(new Reward("RV_POST_02", 50, "看完长视频可获得 ", "", "激励视频", 2));
		addReward(new Reward("SP_POST_01", 10, "看开屏广告可获得 ", "", "开屏广告", 3));
		goods.put(1, new Good(1, "100光年", 100));
		goods.put(2, new Good(2, "600光年", 500));
		goods.put(3, new Good(3, "1300光年", 1000));
		addWish(new Wish("1", "给山区孩子寄一本书", 100, 101));
		addWish(new Wish("2", "点亮一颗星星", 300, 102));
		addWish(new Wish("3", "一次时光旅行", 1000, 103));
	}

	private void addTrack(Track t) {
		tracks.put(t.serial, t);
	}

	private void addReward(Reward r) {
		rewards.put(r.postid, r);
	}

	private void addWish(Wish w) {
		wishes.put(w.id, w);
		goods.put(w.goodid, new Good(w.goodid, "心愿：" + w.title, w.jifen));
	}

	/** Adds (or replaces) a user; type is "WX" or "QQ". */
	public synchronized User addUser(String openid, String type, String nickname, int jifen) {
		User u = new User(openid, type, nickname, jifen);
		u.loginTime = nowSeconds();
		users.put(openid, u);
		return u;
	}

	public synchronized User user(String openid) {
		return users.get(openid);
	}

	/** Stores a mail as FutureMail_Create would (no attachments). */
	public synchronized Mail addMail(String sender, String recipient, String sendtime, boolean ispublic, String content) {
		User u = users.get(sender);
		Mail m = new Mail(nextMailId++, sender, u == null ? null : u.type, recipient, sendtime, ispublic, content, "", "",
				"https://www.mailserver.example/FutureMail/logic/commentmail.jsp");
		mails.add(m);
		return m;
	}

	public synchronized List<Mail> mails() {
		return new ArrayList<>(mails);
	}

	public synchronized Attachment attachment(String attcheserial) {
		return attachments.get(attcheserial);
	}

	public synchronized Track track(String serial) {
		return tracks.get(serial);
	}

	public synchronized Reward reward(String postid) {
		return rewards.get(postid);
	}

	public synchronized Wish wish(String id) {
		return wishes.get(id);
	}

	public synchronized List<Order> orders() {
		return new ArrayList<>(orders);
	}

	// ---- helpers for the endpoint files (called under the lock) ----

	/** The user if they exist and (when given) their type matches. */
	User known(String openid, String type) {
		User u = openid == null ? null : users.get(openid);
		if (u == null || (type != null && !type.equals(u.type))) {
			return null;
		}
		return u;
	}

	/** A new one-time serial for openid and what, kept in grants. */
	static String issue(Map<String, Grant> grants, String prefix, String openid, String what) {
		String serial = serial(prefix);
		grants.put(serial, new Grant(openid, what));
		return serial;
	}

	/** Spends serial if it was issued for openid and what; false (and nothing spent) otherwise. */
	static boolean take(Map<String, Grant> grants, String serial, String openid, String what) {
		Grant g = serial == null ? null : grants.get(serial);
		if (g == null || !g.openid.equals(openid) || !g.what.equals(what)) {
			return false;
		}
		grants.remove(serial);
		return true;
	}

	static String serial(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
	}

	/**
	 * Spends a WeChat auth code issued by the WeChat SDK stand-in
	 * (com.tencent.mm.opensdk.openapi.WXApiImplStandIn.issuedCodes, looked up by name so this package
	 * also builds on its own; without that class no code is accepted).
	 */
	@SuppressWarnings("unchecked")
	static boolean takeWxCode(String code) {
		try {
			Object codes = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplStandIn").getField("issuedCodes").get(null);
			return code != null && ((Set<String>) codes).remove(code);
		} catch (ReflectiveOperationException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Whether the QQ SDK stand-in issued token to openid (com.tencent.tauth.Tencent.issuedTokens,
	 * looked up by name; without that class any non-empty token is taken).
	 */
	@SuppressWarnings("unchecked")
	static boolean qqTokenValid(String token, String openid) {
		if (token == null || token.isEmpty()) {
			return false;
		}
		try {
			Object tokens = Class.forName("com.tencent.tauth.Tencent").getField("issuedTokens").get(null);
			return openid.equals(((Map<String, String>) tokens).get(token));
		} catch (ReflectiveOperationException | LinkageError e) {
			return true;
		}
	}

	/**
	 * The server's clock: the real wall clock, read through java.time, because a test host may
	 * redirect System.currentTimeMillis() in the classes it loads (Robolectric's paused looper
	 * turns it into the looper's uptime).
	 */
	public static long nowMillis() {
		return Instant.now().toEpochMilli();
	}

	/** The server's clock in seconds (getUTCtime.jsp's nowtime, a QQ login's login_timeout). */
	public static long nowSeconds() {
		return nowMillis() / 1000;
	}

	static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** A send time as the app sends it ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"), or null. */
	static Date parseSendtime(String s) {
		if (s == null) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
		f.setLenient(false);
		try {
			return f.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The day of a parsed send time, for comparing with today. */
	static LocalDate day(String sendtime) {
		return LocalDate.parse(sendtime.substring(0, 10));
	}

	static String md5Upper(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", x));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- Ende (the app's wire encoding) ----

	/** Ende-decodes a field to UTF-8 text; IllegalArgumentException (answered 400) if it is not Ende. */
	static String de(String v) {
		return new String(Ende.decode(v), StandardCharsets.UTF_8);
	}

	static String en(String s) {
		return Ende.encode(s.getBytes(StandardCharsets.UTF_8));
	}

	static String urlenc(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- requests, replies, routing ----

	interface Endpoint {
		Reply handle(Request r) throws Exception;
	}

	static final class Request {
		final String method;
		final String path;
		final String host;
		final String contentType;
		final Map<String, String> query;
		final Map<String, String> form;
		final byte[] body;

		Request(String method, String path, String host, String contentType, Map<String, String> query,
				Map<String, String> form, byte[] body) {
			this.method = method;
			this.path = path;
			this.host = host;
			this.contentType = contentType;
			this.query = query;
			this.form = form;
			this.body = body;
		}

		/** A field as sent, from the form body or else the query string. */
		String raw(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}

		/** An Ende-encoded field, decoded; null when absent. */
		String ende(String name) {
			String v = raw(name);
			return v == null ? null : de(v);
		}

		/** https://host[:port] this request came to, for URLs the reply hands out. */
		String base() {
			return "https://" + host;
		}
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Plain JSON. */
	static Reply plain(Object json) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	/** Ende-encoded JSON. */
	static Reply ende(Object json) {
		return new Reply(200, "text/plain; charset=utf-8", en(Json.write(json)).getBytes(StandardCharsets.US_ASCII));
	}

	static Reply text(int status, String type, String s) {
		return new Reply(status, type, s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply png(byte[] data) {
		return new Reply(200, "image/png", data);
	}

	/** A JSON object from key, value, key, value ... */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	void route(String path, Endpoint e) {
		routes.put(path, e);
	}

	void routePrefix(String prefix, Endpoint e) {
		prefixRoutes.put(prefix, e);
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply rep;
		try {
			Request r = read(ex);
			Endpoint e = routes.get(r.path);
			if (e == null) {
				for (Map.Entry<String, Endpoint> p : prefixRoutes.entrySet()) {
					if (r.path.startsWith(p.getKey())) {
						e = p.getValue();
						break;
					}
				}
			}
			if (e == null) {
				rep = text(404, "text/plain; charset=utf-8", "not found: " + r.path);
			} else {
				synchronized (this) {
					rep = e.handle(r);
				}
			}
		} catch (IllegalArgumentException e) {
			rep = text(400, "text/plain; charset=utf-8", "bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			rep = text(500, "text/plain; charset=utf-8", "error: " + e);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", rep.type);
			for (Map.Entry<String, String> h : rep.headers.entrySet()) {
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
			if (rep.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(rep.body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static Request read(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		Map<String, String> form = type != null && type.startsWith("multipart/")
				? new HashMap<>()
				: parseForm(new String(body, StandardCharsets.UTF_8));
		return new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), host == null ? "www.mailserver.example" : host,
				type, query, form, body);
	}

	/** a=b&c=d, URL-decoded as UTF-8 (a value may hold '='). */
	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i <= 0) {
				continue;
			}
			m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** One part of a multipart/form-data body. */
	static final class Part {
		String name;
		String filename;
		String contentType;
		byte[] data;
	}

	/** The part called name of a multipart/form-data request, or null. */
	static Part multipart(Request r, String name) {
		if (r.contentType == null || !r.contentType.startsWith("multipart/form-data")) {
			return null;
		}
		int b = r.contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = r.contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.body;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd < 0 ? start : headEnd);
			if (headEnd < 0 || next < 0) {
				return null;
			}
			Part p = new Part();
			for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					p.name = param(line, "name");
					p.filename = param(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					p.contentType = line.substring(13).trim();
				}
			}
			p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
			if (name.equals(p.name)) {
				return p;
			}
			pos = next + 2;
		}
		return null;
	}

	private static String param(String header, String key) {
		for (String piece : header.split(";")) {
			String t = piece.trim();
			if (t.startsWith(key + "=")) {
				return t.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- images and sound, made at run time ----

	/**
	 * A PNG placeholder: one filled circle on a plain square, its colour taken from seed, so each
	 * user's head image (or join image) looks different.
	 */
	static byte[] png(String seed, int size) {
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (seed.hashCode() & 0xffff) / 65536f;
		g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.getHSBColor(hue, 0.7f, 0.7f));
		g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Half a second of a sine tone at hz as a WAV file (8 kHz, 8-bit mono): a track's bytes. */
	static byte[] wav(int hz) {
		int rate = 8000;
		int n = rate / 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) {
			out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hz * i / rate)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((v >> (8 * i)) & 0xff);
		}
	}

	// ---- a small JSON writer (String, Number, Boolean, null, Map, List) ----

	static final class Json {
		static String write(Object o) {
			StringBuilder sb = new StringBuilder();
			write(sb, o);
			return sb.toString();
		}

		private static void write(StringBuilder sb, Object o) {
			if (o == null) {
				sb.append("null");
			} else if (o instanceof Number || o instanceof Boolean) {
				sb.append(o);
			} else if (o instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					string(sb, String.valueOf(e.getKey()));
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			} else if (o instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Object x : (List<?>) o) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(sb, x);
				}
				sb.append(']');
			} else {
				string(sb, o.toString());
			}
		}

		private static void string(StringBuilder sb, String s) {
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '"':
						sb.append("\\\"");
						break;
					case '\\':
						sb.append("\\\\");
						break;
					case '\n':
						sb.append("\\n");
						break;
					case '\r':
						sb.append("\\r");
						break;
					case '\t':
						sb.append("\\t");
						break;
					default:
						if (c < 0x20) {
							sb.append(String.format("\\u%04x", (int) c));
						} else {
							sb.append(c);
						}
				}
			}
			sb.append('"');
		}
	}
}
