// Replacement for the app's backend server (a separate program): answers the app's suapi_* calls over HTTPS,
// keeps users, events, polls, chat, notifications and images in memory, and tells event members over XMPP.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
	static final Properties cfg = new Properties();
	static final Object lock = new Object();
	static final Map<String, User> users = new HashMap<>();
	static final Map<String, String> sessions = new HashMap<>();
	static final Map<String, Event> events = new LinkedHashMap<>();
	static final Map<String, byte[]> images = new HashMap<>();
	static final Set<String> xmppAccounts = new HashSet<>();
	static final ExecutorService xmppQueue = Executors.newSingleThreadExecutor();
	static final Map<String, Route> routes = new HashMap<>();
	static final Set<String> open = new HashSet<>(Arrays.asList("/account/login", "/account/imei_check", "/search_web_image"));
	static final String[] PARTS = {"info", "people", "polls"};
	static final String[] INFO_KEYS = {"title", "description", "timeslot", "timeslot_string", "all_day", "venue", "latitude", "longitude", "google_ref"};
	static XMPPConnection xmpp;
	static long seq = 1000000000L; // ids above the 0..999999999 the app gives its unsent chat lines

	static class User { String fbid, name, userId, locale, deviceToken, info; List<Note> notes = new ArrayList<>(); }
	static class Note { String id, format, title, eventId, action, newTitle, actor; long time; boolean delivered; }
	static class Member { String rsvp = "pending"; boolean notification = true; Map<String, Long> seen = new HashMap<>(); }
	static class Event {
		String id, createdBy, image, medium, thumb;
		long createdAt, updatedAt;
		Map<String, String> info = new HashMap<>();
		Map<String, Member> members = new LinkedHashMap<>();
		List<Poll> polls = new ArrayList<>();
		List<Msg> msgs = new ArrayList<>();
		Map<String, Long> version = new HashMap<>();
	}
	static class Poll { String id, type, question; List<Opt> options = new ArrayList<>(); }
	static class Opt { String id, name, type; Map<String, String> stance = new HashMap<>(); }
	static class Msg { String id, from, action, body = "", lat = "", lon = "", image, thumb; long time; }
	static class Fail extends RuntimeException { final int code; Fail(int code, String msg) { super(msg); this.code = code; } }
	interface Route { JsonObject run(Req r) throws Exception; }
	static class Req {
		Map<String, String> p = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		User user;
		String base, sid, newSid;
		String get(String k) {
			String v = p.get(k);
			if (v == null) throw new Fail(400, "missing parameter " + k);
			return v;
		}
	}

	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) { cfg.load(in); }
		cfg.putAll(System.getProperties());
		char[] pw = cfg("keystore.password").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(cfg("keystore"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(cfg("port"))), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", Backend::serve);
		routes();
		server.start();
		xmppQueue.execute(() -> { try { xmppLogin(); } catch (Exception e) { log("xmpp login failed: " + e); } });
		log("listening on https://localhost:" + cfg("port"));
	}

	static String cfg(String k) { return cfg.getProperty(k); }
	static void log(String s) { System.out.println(new Date() + " " + s); }
	static long now() { return System.currentTimeMillis(); }

	// ---------------------------------------------------------------- HTTP

	static void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/") || path.startsWith("/web_images/")) {
				serveImage(x, path);
				return;
			}
			Route route = routes.get(path);
			if (route == null) {
				send(x, 404, "text/plain", "no such call".getBytes(UTF_8));
				return;
			}
			Req r = new Req();
			String host = x.getRequestHeaders().getFirst("Host");
			r.base = "https://" + (host != null ? host : "localhost:" + cfg("port"));
			query(x.getRequestURI().getRawQuery(), r.p);
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) multipart(x.getRequestBody().readAllBytes(), type, r);
			for (String h : x.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
				for (String c : h.split(";"))
					if (c.trim().startsWith("SUSESSION=")) r.sid = c.trim().substring(10);
			JsonObject reply;
			int code = 100;
			String msg = "OK";
			synchronized (lock) {
				r.user = r.sid == null || !sessions.containsKey(r.sid) ? null : users.get(sessions.get(r.sid));
				try {
					if (r.user == null && !open.contains(path)) throw new Fail(200, "not signed in");
					reply = route.run(r);
				} catch (Fail f) {
					reply = new JsonObject();
					code = f.code;
					msg = f.getMessage();
				} catch (Exception e) {
					reply = new JsonObject();
					code = 400;
					msg = "bad request: " + e;
				}
			}
			reply.add("control", o("status", code == 100 ? "Success" : "Fail", "message", msg, "code", code));
			log(path + " " + (r.user != null ? r.user.fbid : "-") + " " + code + (code == 100 ? "" : " " + msg));
			if (r.newSid != null) x.getResponseHeaders().add("Set-Cookie", "SUSESSION=" + r.newSid + "; Path=/");
			send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) { out.write(body); }
	}

	static void serveImage(HttpExchange x, String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] data = null;
		if (path.startsWith("/images/")) {
			synchronized (lock) { data = images.get(name); }
		} else {
			File f = new File(cfg("web.images"), name);
			if (f.isFile()) data = Files.readAllBytes(f.toPath());
		}
		if (data == null) send(x, 404, "text/plain", "no such image".getBytes(UTF_8));
		else send(x, 200, data.length > 3 && data[1] == 'P' && data[2] == 'N' ? "image/png" : "image/jpeg", data);
	}

	static void query(String raw, Map<String, String> p) {
		if (raw == null) return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	/** multipart/form-data: text parts into the parameters, file parts into files. */
	static void multipart(byte[] body, String type, Req r) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(body, ISO_8859_1);
		int pos = s.indexOf(boundary);
		while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
			int start = s.indexOf("\r\n", pos) + 2, end = s.indexOf("\r\n" + boundary, start);
			if (end < 0) break;
			int split = s.indexOf("\r\n\r\n", start);
			String headers = s.substring(start, split), data = s.substring(split + 4, end);
			String name = attr(headers, "name");
			if (attr(headers, "filename") != null) r.files.put(name, data.getBytes(ISO_8859_1));
			else r.p.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
			pos = end + 2;
		}
	}

	static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	// ---------------------------------------------------------------- JSON

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			r.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: new JsonPrimitive(v.toString()));
		}
		return r;
	}

	static JsonElement parse(String s) { return new JsonParser().parse(s); }

	static String str(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	/** Seconds, with milliseconds after the point, e.g. "1700000000.123". */
	static String seconds(long ms) { return String.format("%d.%03d", ms / 1000, ms % 1000); }

	static long millis(String seconds) {
		try { return new BigDecimal(seconds).movePointRight(3).longValue(); } catch (Exception e) { return 0; }
	}

	static String url(Req r, String path) { return path == null ? "" : path.startsWith("/") ? r.base + path : path; }

	static JsonObject info(Event e, Req r) {
		JsonObject o = new JsonObject();
		for (String k : INFO_KEYS) o.addProperty(k, e.info.getOrDefault(k, ""));
		if (o.get("timeslot").getAsString().isEmpty()) o.addProperty("timeslot", "0"); // Unix seconds; 0 is no time set (TBC)
		String lat = e.info.getOrDefault("latitude", ""), lon = e.info.getOrDefault("longitude", "");
		Member m = e.members.get(r.user.fbid);
		return merge(o, o("event_id", e.id, "status", "active", "created_at", String.valueOf(e.createdAt / 1000), "created_by", e.createdBy,
				"image_url", url(r, e.image), "medium_thumbnail_url", url(r, e.medium), "thumbnail_url", url(r, e.thumb),
				"static_map_url", lat.isEmpty() || lon.isEmpty() ? "" : String.format("http://maps.google.com/maps/api/staticmap?center=%s,%s"
						+ "&zoom=17&size=600x380&sensor=false&markers=color:red%%7Ccolor:red%%7Clabel:%%7C%s,%s", lat, lon, lat, lon),
				"rsvp", m == null ? "pending" : m.rsvp, "notification", m == null || m.notification));
	}

	static JsonObject merge(JsonObject a, JsonObject b) {
		for (Map.Entry<String, JsonElement> en : b.entrySet()) a.add(en.getKey(), en.getValue());
		return a;
	}

	static JsonArray people(Event e) {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, Member> m : e.members.entrySet()) {
			User u = users.get(m.getKey());
			a.add(o("facebook_id", u.fbid, "display_name", u.name, "rsvp", m.getValue().rsvp, "user_id", u.userId));
		}
		return a;
	}

	static JsonObject poll(Event e, Poll p, Req r) {
		JsonArray a = new JsonArray();
		for (Opt op : p.options) a.add(option(e, p, op, r));
		return o("type", p.type, "poll_id", p.id, "question_name", p.question, "options", a);
	}

	static JsonObject option(Event e, Poll p, Opt op, Req r) {
		int agree = 0;
		for (String id : e.members.keySet()) if ("agree".equals(op.stance.get(id))) agree++;
		return o("poll_id", p.id, "poll_option_id", op.id, "name", op.name, "question_name", p.question, "type", op.type,
				"agree", String.valueOf(agree), "pending", String.valueOf(e.members.size() - agree),
				"my_choice", op.stance.getOrDefault(r.user.fbid, "pending"));
	}

	/** The asked parts of an event; the asker has seen them now. */
	static JsonObject detail(Event e, Req r, Collection<String> parts) {
		JsonObject d = o("event_id", e.id);
		Member m = e.members.get(r.user.fbid);
		for (String part : PARTS) {
			if (!parts.contains(part)) continue;
			if (part.equals("info")) d.add("info", info(e, r));
			if (part.equals("people")) d.add("people", people(e));
			if (part.equals("polls")) {
				JsonArray a = new JsonArray();
				for (Poll p : e.polls) a.add(poll(e, p, r));
				d.add("polls", a);
			}
			m.seen.put(part, e.version.getOrDefault(part, 0L));
		}
		return d;
	}

	static JsonObject message(Event e, Msg m, Req r, boolean timeAsText) {
		User u = users.get(m.from);
		Member mb = e.members.get(m.from);
		String t = seconds(m.time);
		return o("type", "chat", "event_id", e.id, "message_id", m.id, "created_at", timeAsText ? t : new BigDecimal(t), "action", m.action,
				"from", o("facebook_id", u.fbid, "display_name", u.name, "rsvp", mb == null ? "" : mb.rsvp, "user_id", u.userId),
				"body", m.body, "latitude", m.lat, "longitude", m.lon, "thumbnail_url", url(r, m.thumb), "image_url", url(r, m.image));
	}

	// ---------------------------------------------------------------- state

	static User user(String fbid, String name) {
		User u = users.get(fbid);
		if (u == null) {
			u = new User();
			u.fbid = fbid;
			u.userId = String.valueOf(users.size() + 1);
			users.put(fbid, u);
		}
		if (u.name == null) u.name = name;
		return u;
	}

	static Event event(Req r) {
		Event e = events.get(r.get("event_id"));
		if (e == null || !e.members.containsKey(r.user.fbid)) throw new Fail(300, "not in this event");
		return e;
	}

	static Poll poll(Event e, String id) {
		for (Poll p : e.polls) if (p.id.equals(id)) return p;
		throw new Fail(404, "no such poll");
	}

	static Opt option(Poll p, String id) {
		for (Opt o : p.options) if (o.id.equals(id)) return o;
		throw new Fail(404, "no such option");
	}

	static Poll newPoll(JsonObject in) {
		Poll p = new Poll();
		p.id = String.valueOf(++seq);
		p.type = in.has("type") ? str(in, "type") : "plain_text";
		p.question = str(in, "question_name");
		if (in.has("options")) addOptions(p, in.getAsJsonArray("options"));
		return p;
	}

	static void addOptions(Poll p, JsonArray options) {
		for (JsonElement el : options) {
			Opt op = new Opt();
			op.id = String.valueOf(++seq);
			op.name = str(el.getAsJsonObject(), "name");
			op.type = el.getAsJsonObject().has("type") ? str(el.getAsJsonObject(), "type") : "plain_text";
			p.options.add(op);
		}
	}

	/** [facebook_id, display_name] of the listed people who are not yet in the event. */
	static Map<String, String> newcomers(Event e, String json, User actor) {
		Map<String, String> m = new LinkedHashMap<>();
		if (json != null)
			for (JsonElement el : parse(json).getAsJsonArray()) {
				String id = str(el.getAsJsonObject(), "facebook_id");
				if (id != null && !id.equals(actor.fbid) && (e == null || !e.members.containsKey(id))) m.put(id, str(el.getAsJsonObject(), "display_name"));
			}
		return m;
	}

	static List<String> others(Event e, User actor) {
		List<String> l = new ArrayList<>(e.members.keySet());
		l.remove(actor.fbid);
		return l;
	}

	/** A part of the event changed: a new version, seen by the one who changed it; the others are told. */
	static void changed(Event e, User actor, String part, String format, String action, String title, String newTitle) {
		e.version.put(part, ++seq);
		e.updatedAt = now();
		Member m = e.members.get(actor.fbid);
		if (m != null) m.seen.put(part, seq);
		List<String> others = others(e, actor);
		push(others, o("type", "update", "event_id", e.id, "section", part));
		if (format != null) note(e, actor, others, format, action, title, newTitle);
	}

	static void note(Event e, User actor, List<String> to, String format, String action, String title, String newTitle) {
		for (String id : to) {
			Member m = e.members.get(id);
			if (m == null || !m.notification) continue;
			User u = users.get(id);
			Note n = new Note();
			n.id = String.valueOf(++seq);
			n.format = format;
			n.action = action;
			n.title = title;
			n.newTitle = newTitle;
			n.eventId = e.id;
			n.actor = actor.name;
			n.time = now();
			u.notes.add(n);
			push(Collections.singletonList(id), o("type", "notification_badge", "badge", badge(u)));
		}
	}

	static int badge(User u) {
		int n = 0;
		for (Note note : u.notes) if (!note.delivered) n++;
		return n;
	}

	/** Keeps the picture and a medium and a small copy; returns their paths. */
	static String[] saveImage(byte[] data) {
		String id = String.valueOf(++seq);
		images.put(id, data);
		return new String[] {"/images/" + id, scaled(data, 320, id, "m"), scaled(data, 120, id, "t")};
	}

	static String scaled(byte[] data, int width, String id, String suffix) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src != null && src.getWidth() > width) {
				BufferedImage dst = new BufferedImage(width, Math.max(1, src.getHeight() * width / src.getWidth()), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = dst.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(dst, "jpg", out);
				images.put(id + suffix, out.toByteArray());
				return "/images/" + id + suffix;
			}
		} catch (IOException e) {
			log("image not readable: " + e);
		}
		return "/images/" + id;
	}

	static void setImage(Event e, String[] paths) {
		e.image = paths[0];
		e.medium = paths[1];
		e.thumb = paths[2];
	}

	static byte[] file(Req r, String name) {
		byte[] b = r.files.get(name);
		if (b == null) throw new Fail(400, "missing file " + name);
		return b;
	}

	// ---------------------------------------------------------------- login

	/** showup_token: AES/CBC/NoPadding over "<facebook id>-<unix seconds>-000...", cut to whole blocks, Base64. */
	static boolean tokenValid(String fbid, String token) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cfg("token.key").getBytes(UTF_8), "AES"), new IvParameterSpec(cfg("token.iv").getBytes(UTF_8)));
			String[] t = new String(c.doFinal(Base64.getMimeDecoder().decode(token)), ISO_8859_1).split("-");
			return t.length > 1 && t[0].equals(fbid) && t[1].length() == 10
					&& Math.abs(now() / 1000 - Long.parseLong(t[1])) <= Long.parseLong(cfg("token.max.age"));
		} catch (Exception e) {
			return false;
		}
	}

	static boolean older(String version, String minimum) {
		String[] a = (version == null ? "" : version).split("\\."), b = minimum.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? leadingNumber(a[i]) : 0, y = i < b.length ? leadingNumber(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	static int leadingNumber(String s) {
		Matcher m = Pattern.compile("^\\d+").matcher(s);
		return m.find() ? Integer.parseInt(m.group()) : 0;
	}

	static JsonObject login(Req r) {
		String fbid = r.get("facebook_id");
		if (!tokenValid(fbid, r.p.get("showup_token"))) throw new Fail(213, "login token not valid");
		if (older(r.p.get("version"), cfg("min.version"))) throw new Fail(214, "this version is too old, please update");
		User u = user(fbid, null);
		u.name = r.get("display_name");
		u.locale = r.p.get("locale");
		if (r.p.get("device_token") != null && !r.p.get("device_token").isEmpty()) u.deviceToken = r.p.get("device_token");
		if (xmppAccounts.add(fbid)) {
			try {
				createAccount(fbid, cfg("xmpp.user.password"));
			} catch (Exception e) {
				xmppAccounts.remove(fbid);
				log("xmpp account for " + fbid + " not made: " + e);
			}
		}
		r.newSid = UUID.randomUUID().toString();
		sessions.put(r.newSid, fbid);
		long since = millis(r.p.get("timestamp")), latest = 0;
		JsonArray events = new JsonArray();
		for (Event e : Backend.events.values()) {
			Member m = e.members.get(fbid);
			if (m == null) continue;
			JsonArray parts = new JsonArray();
			if (m.seen.isEmpty()) parts.add("all");
			else for (String p : PARTS) if (e.version.getOrDefault(p, 0L) > m.seen.getOrDefault(p, 0L)) parts.add(p);
			int unread = 0;
			for (Msg msg : e.msgs) {
				latest = Math.max(latest, msg.time);
				if (msg.time > since && !msg.from.equals(fbid)) unread++;
			}
			if (parts.size() > 0 || unread > 0)
				events.add(o("event_id", e.id, "no_of_offline_messages", unread, "parts", parts, "updated_at", String.valueOf(e.updatedAt)));
		}
		return o("lastest_message_created_time", latest == 0 ? "0" : seconds(latest), "notification_badge", badge(u), "events_non_updated_part", events);
	}

	// ---------------------------------------------------------------- calls

	static Route edit(String format, String... keys) {
		return r -> {
			Event e = event(r);
			JsonObject in = parse(r.get("event_raw")).getAsJsonObject().getAsJsonObject("info");
			String title = e.info.get("title");
			for (String k : keys) if (str(in, k) != null) e.info.put(k, str(in, k));
			boolean renamed = keys[0].equals("title");
			changed(e, r.user, "info", format, "info", title, renamed ? e.info.get("title") : null);
			return o("event_id", e.id, "info", info(e, r));
		};
	}

	static JsonObject post(Req r, Event e, Msg m) {
		m.id = String.valueOf(++seq);
		m.from = r.user.fbid;
		m.time = now();
		e.msgs.add(m);
		e.updatedAt = m.time;
		push(others(e, r.user), message(e, m, r, false));
		return o("message", message(e, m, r, false));
	}

	static void routes() {
		routes.put("/account/login", Backend::login);
		routes.put("/account/imei_check", r -> {
			r.get("imei");
			throw new Fail(403, "this device is not admitted");
		});
		routes.put("/account/presence", r -> new JsonObject());
		routes.put("/account/signout", r -> {
			if (r.user.deviceToken != null && r.user.deviceToken.equals(r.p.get("device_token"))) r.user.deviceToken = null;
			sessions.remove(r.sid);
			return new JsonObject();
		});
		routes.put("/account/device_token", r -> {
			r.user.deviceToken = r.get("device_token");
			return o("device", r.get("device"), "device_token", r.user.deviceToken);
		});
		routes.put("/account/upload_userinfo", r -> {
			r.user.info = parse(r.get("info")).toString();
			return new JsonObject();
		});
		routes.put("/notification/list", r -> {
			long since = millis(r.p.getOrDefault("timestamp", "0"));
			JsonArray a = new JsonArray();
			for (Note n : r.user.notes) {
				if (n.delivered || n.time <= since) continue;
				n.delivered = true;
				JsonArray values = new JsonArray();
				values.add(n.actor);
				a.add(o("index", n.id, "notification_format", n.format, "title", n.title, "event_id", n.eventId, "timestamp", seconds(n.time),
						"people", o("values", values, "format", "ONE_PERSON"), "action", n.action, "new_title", n.newTitle));
			}
			return o("notifications", a);
		});
		routes.put("/event/create", r -> {
			JsonObject in = parse(r.get("event")).getAsJsonObject();
			Map<String, String> invited = newcomers(null, in.has("people") ? in.get("people").toString() : null, r.user);
			if (invited.size() + 1 > Integer.parseInt(cfg("invite.limit"))) throw new Fail(344, "too many people");
			Event e = new Event();
			e.id = UUID.randomUUID().toString();
			e.createdBy = r.user.fbid;
			e.createdAt = e.updatedAt = now();
			JsonObject info = in.getAsJsonObject("info");
			for (String k : INFO_KEYS) if (str(info, k) != null) e.info.put(k, str(info, k));
			if (r.files.containsKey("image")) setImage(e, saveImage(r.files.get("image")));
			if (in.has("polls") && in.get("polls").isJsonArray())
				for (JsonElement p : in.getAsJsonArray("polls")) e.polls.add(newPoll(p.getAsJsonObject()));
			Member me = new Member();
			me.rsvp = "going";
			e.members.put(r.user.fbid, me);
			for (Map.Entry<String, String> p : invited.entrySet()) {
				user(p.getKey(), p.getValue());
				e.members.put(p.getKey(), new Member());
			}
			events.put(e.id, e);
			for (String part : PARTS) e.version.put(part, ++seq);
			List<String> to = new ArrayList<>(invited.keySet());
			push(to, o("type", "update", "event_id", e.id, "section", "all"));
			note(e, r.user, to, "INVITED", "info", e.info.get("title"), null);
			return detail(e, r, Arrays.asList(PARTS));
		});
		routes.put("/event/details", r -> {
			JsonArray a = new JsonArray();
			for (JsonElement el : parse(r.get("event_ids_with_parts")).getAsJsonArray()) {
				Event e = events.get(str(el.getAsJsonObject(), "event_id"));
				if (e == null || !e.members.containsKey(r.user.fbid)) continue;
				Set<String> parts = new HashSet<>();
				for (JsonElement p : el.getAsJsonObject().getAsJsonArray("parts")) parts.add(p.getAsString());
				if (parts.contains("all") || e.members.get(r.user.fbid).seen.isEmpty()) parts.addAll(Arrays.asList(PARTS));
				a.add(detail(e, r, parts));
			}
			return o("event_details", a);
		});
		routes.put("/event/edit_title", edit("TITLE_CHANGED", "title"));
		routes.put("/event/edit_description", edit("DESCRIPTION_CHANGED", "description"));
		routes.put("/event/edit_timeslot", edit("TIMESLOT_CHANGED", "timeslot", "all_day"));
		routes.put("/event/edit_venue", edit("VENUE_CHANGED", "venue", "latitude", "longitude"));
		routes.put("/event/edit_image", r -> {
			Event e = event(r);
			setImage(e, saveImage(file(r, "image")));
			changed(e, r.user, "info", "IMAGE_CHANGED", "info", e.info.get("title"), null);
			return o("event_id", e.id, "info", info(e, r));
		});
		routes.put("/event/edit_searchweb_image", r -> {
			Event e = event(r);
			String url = r.get("image_url");
			setImage(e, new String[] {url, url, url});
			changed(e, r.user, "info", "IMAGE_CHANGED", "info", e.info.get("title"), null);
			return o("event_id", e.id, "info", info(e, r));
		});
		routes.put("/event/edit_notification", r -> {
			Event e = event(r);
			e.members.get(r.user.fbid).notification = Boolean.parseBoolean(r.get("notification"));
			return o("event_id", e.id, "info", info(e, r));
		});
		routes.put("/event/rsvp", r -> {
			Event e = event(r);
			String rsvp = r.get("rsvp");
			if (!Arrays.asList("going", "rejected", "pending").contains(rsvp)) throw new Fail(400, "rsvp is going, rejected or pending");
			e.members.get(r.user.fbid).rsvp = rsvp;
			changed(e, r.user, "people", rsvp.equals("pending") ? null : "RSVP_" + rsvp.toUpperCase(), "people", e.info.get("title"), null);
			return merge(o("event_id", e.id, "info", info(e, r)), detail(e, r, Collections.singleton("people")));
		});
		routes.put("/event/leave", r -> {
			Event e = event(r);
			e.members.remove(r.user.fbid);
			for (Poll p : e.polls) for (Opt op : p.options) op.stance.remove(r.user.fbid);
			changed(e, r.user, "people", "PEOPLE_LEFT", "people", e.info.get("title"), null);
			changed(e, r.user, "polls", null, null, null, null);
			return o("event_id", e.id);
		});
		routes.put("/event/invite", r -> {
			Event e = event(r);
			Map<String, String> invited = newcomers(e, r.get("people"), r.user);
			if (e.members.size() + invited.size() > Integer.parseInt(cfg("invite.limit"))) throw new Fail(344, "too many people");
			changed(e, r.user, "people", invited.isEmpty() ? null : "PEOPLE_INVITED", "people", e.info.get("title"), null);
			for (Map.Entry<String, String> p : invited.entrySet()) {
				user(p.getKey(), p.getValue());
				e.members.put(p.getKey(), new Member());
			}
			List<String> to = new ArrayList<>(invited.keySet());
			push(to, o("type", "update", "event_id", e.id, "section", "all"));
			note(e, r.user, to, "INVITED", "info", e.info.get("title"), null);
			return detail(e, r, Arrays.asList(PARTS));
		});
		routes.put("/poll/create", r -> {
			Event e = event(r);
			Poll p = newPoll(parse(r.get("poll")).getAsJsonObject());
			e.polls.add(p);
			changed(e, r.user, "polls", "POLL_CREATED", "polls", e.info.get("title"), null);
			JsonArray a = new JsonArray();
			a.add(poll(e, p, r));
			return o("event_id", e.id, "polls", a);
		});
		routes.put("/poll/edit", r -> {
			Event e = event(r);
			Poll p = poll(e, r.get("poll_id"));
			if (r.p.get("delete") != null)
				for (JsonElement el : parse(r.p.get("delete")).getAsJsonArray())
					p.options.remove(option(p, el.isJsonObject() ? str(el.getAsJsonObject(), "poll_option_id") : el.getAsString()));
			if (r.p.get("add") != null) addOptions(p, parse(r.p.get("add")).getAsJsonArray());
			changed(e, r.user, "polls", null, null, null, null);
			return o("event_id", e.id, "event_detail", detail(e, r, Arrays.asList(PARTS)));
		});
		routes.put("/poll/delete", r -> {
			Event e = event(r);
			e.polls.remove(poll(e, r.get("poll_id")));
			changed(e, r.user, "polls", null, null, null, null);
			return o("poll_id", r.get("poll_id"));
		});
		routes.put("/poll/vote", r -> {
			Event e = event(r);
			Poll p = poll(e, r.get("poll_id"));
			Opt op = option(p, r.get("poll_option_id"));
			String stance = r.get("stance");
			if (!stance.equals("agree") && !stance.equals("pending")) throw new Fail(400, "stance is agree or pending");
			op.stance.put(r.user.fbid, stance);
			changed(e, r.user, "polls", null, null, null, null);
			return o("poll_option", option(e, p, op, r));
		});
		routes.put("/poll/option_detail", r -> {
			Event e = event(r);
			Poll p = poll(e, r.get("poll_id"));
			Opt op = option(p, r.get("poll_option_id"));
			JsonArray voters = new JsonArray();
			for (String id : e.members.keySet())
				if ("agree".equals(op.stance.get(id))) voters.add(o("user_id", users.get(id).userId, "stance", "agree"));
			JsonObject option = option(e, p, op, r);
			option.add("stance", voters);
			return o("poll_option", option);
		});
		routes.put("/chat/text", r -> {
			Msg m = new Msg();
			m.action = "text";
			m.body = r.get("message");
			return post(r, event(r), m);
		});
		routes.put("/chat/location", r -> {
			Msg m = new Msg();
			m.action = "location";
			m.lat = r.get("latitude");
			m.lon = r.get("longitude");
			return post(r, event(r), m);
		});
		routes.put("/chat/image", r -> {
			Event e = event(r);
			String[] paths = saveImage(file(r, "image"));
			Msg m = new Msg();
			m.action = "image";
			m.image = paths[0];
			m.thumb = paths[1];
			return post(r, e, m);
		});
		routes.put("/chat/offline", r -> {
			Event e = event(r);
			long since = millis(r.p.get("timestamp"));
			JsonArray a = new JsonArray();
			for (Msg m : e.msgs) if (m.time > since) a.add(message(e, m, r, true));
			return o("offline_messages", a);
		});
		routes.put("/search_web_image", r -> {
			String[] words = r.get("query").toLowerCase().split("\\W+");
			int top = Integer.parseInt(r.p.getOrDefault("top", "48")), skip = Integer.parseInt(r.p.getOrDefault("skip", "0")), found = 0;
			File[] files = new File(cfg("web.images")).listFiles();
			Arrays.sort(files);
			JsonArray a = new JsonArray();
			for (File f : files) {
				String name = f.getName().toLowerCase().replaceAll("\\.[^.]*$", "");
				boolean hit = false;
				for (String w : words) hit |= !w.isEmpty() && name.contains(w);
				if (!hit || found++ < skip || a.size() >= top) continue;
				String url = r.base + "/web_images/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
				a.add(o("MediaUrl", url, "Thumbnail", o("MediaUrl", url)));
			}
			return o("d", o("results", a));
		});
	}

	// ---------------------------------------------------------------- XMPP

	static ConnectionConfiguration xmppConfig() {
		ConnectionConfiguration c = new ConnectionConfiguration(cfg("xmpp.host"), Integer.parseInt(cfg("xmpp.port")), cfg("xmpp.domain"));
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		c.setReconnectionAllowed(false);
		c.setRosterLoadedAtLogin(false);
		return c;
	}

	/** In-band registration; an existing account is fine. */
	static void createAccount(String user, String password) throws XMPPException {
		XMPPConnection c = new XMPPConnection(xmppConfig());
		try {
			c.connect();
			new AccountManager(c).createAccount(user, password);
		} catch (XMPPException e) {
			if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) throw e;
		} finally {
			c.disconnect();
		}
	}

	static void xmppLogin() throws XMPPException {
		createAccount(cfg("xmpp.user"), cfg("xmpp.password"));
		XMPPConnection c = new XMPPConnection(xmppConfig());
		c.connect();
		c.login(cfg("xmpp.user"), cfg("xmpp.password"), "backend");
		xmpp = c;
	}

	/** Sends the JSON as the body of a normal message to each user, in order, on one thread. */
	static void push(Collection<String> to, JsonObject body) {
		final List<String> ids = new ArrayList<>(to);
		final String text = body.toString();
		xmppQueue.execute(() -> {
			for (String id : ids) {
				try {
					if (xmpp == null || !xmpp.isConnected() || !xmpp.isAuthenticated()) xmppLogin();
					Message m = new Message(id + "@" + cfg("xmpp.domain"));
					m.setBody(text);
					xmpp.sendPacket(m);
				} catch (Exception e) {
					log("xmpp to " + id + " not sent: " + e);
					xmpp = null;
				}
			}
		});
	}
}
