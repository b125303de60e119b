/*
 * Serves Douban's sites, image host, API v1 feeds and OAuth 1.0 sign-in over HTTP from one model,
 * read once from a pipe-separated data file. Things are keyed by kind and key, and also by kind
 * and id when the id is nonzero; albums are keyed by id and recommendations by user key. handle
 * routes each request by its Host header and path to the page, image, auth or API builder, and a
 * RuntimeException in any builder becomes a 500 reply. ensureStarted runs at most one server per
 * JVM, on four daemon threads. Tokens and posted recommendations live only in this instance's
 * maps.
 */
package com.lordenia.douban.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Douban, which can't be reached here: a small HTTP server on 127.0.0.1:80 that builds
 * Douban's pages (in the markup the app's parsers read), its API v1 feeds and a plain OAuth 1.0
 * sign-in from the data file stubs/douban-data.txt. What is posted is kept while it runs. The
 * hosts file stubs/hosts points Douban's names at this machine.
 */
public class DoubanStandIn {
	static final String WWW = "http://www.douban.com";
	static final String SITE = "http://site.douban.com";
	static final String IMG = "http://img3.douban.com";
	static final String API = "http://api.douban.com";
	static final String AUTH = "/service/auth/";

	static final int ALBUMS_A_PAGE = 16;
	static final int PHOTOS_A_PAGE = 18;
	static final int SITE_PHOTOS_A_PAGE = 30;
	static final int EVENT_PHOTOS_A_PAGE = 30;

	private static HttpServer server;

	/** A user, host, site, minisite, room, online or host event or artist: one record each. */
	static class Thing {
		String kind, key, name, city, text, extra;
		int id;
		List<String> links = new ArrayList<String>();
	}

	/** An album of any owner: a user's, a host's, a minisite's, a room widget's or an event's. */
	static class Album {
		int id, count;
		String owner, name, desc, date, kind;
	}

	/** A recommendation: of an album from the data, or whatever was posted. */
	static class Rec {
		String title, comment, related, type;
	}

	final Map<String, Thing> things = new LinkedHashMap<String, Thing>();
	final Map<Integer, Album> albums = new LinkedHashMap<Integer, Album>();
	final Map<String, List<Rec>> recs = new HashMap<String, List<Rec>>();
	final Map<String, String> requestTokens = new HashMap<String, String>();
	final Map<String, String> accessTokens = new HashMap<String, String>();
	String login;

	/**
	 * Starts the stand-in once for this machine: when the port is already held, it is taken to be
	 * the stand-in that an earlier start left running.
	 */
	public static synchronized void ensureStarted() throws IOException {
		if (server != null) {
			return;
		}
		DoubanStandIn standIn = new DoubanStandIn(Paths.get("stubs", "douban-data.txt"));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException alreadyRunning) {
			return;
		}
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "douban-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", standIn::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ensureStarted();
		System.out.println("Douban stand-in on 127.0.0.1:80");
	}

	DoubanStandIn(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "login":
				login = f[1];
				break;
			case "album":
				Album a = new Album();
				a.id = Integer.parseInt(f[1]);
				a.owner = f[2];
				a.name = f[3];
				a.desc = f[4];
				a.date = f[5];
				a.count = Integer.parseInt(f[6]);
				a.kind = f.length > 7 ? f[7] : "album";
				albums.put(a.id, a);
				break;
			case "link":
				things.get(f[1]).links.add(f[2]);
				break;
			case "friends":
			case "contacts":
				things.get("user:" + f[1]).links.add(f[0] + ":" + f[2]);
				break;
			case "rec":
				Rec rec = new Rec();
				rec.related = WWW + "/photos/album/" + f[2] + "/";
				rec.type = f[3];
				rec.comment = f[4];
				recsOf(things.get("user:" + f[1]).key).add(rec);
				break;
			default:
				Thing t = new Thing();
				t.kind = f[0];
				t.key = f[1];
				t.name = f[2];
				t.id = f.length > 3 && !f[3].isEmpty() ? Integer.parseInt(f[3]) : 0;
				t.city = f.length > 4 ? f[4] : null;
				t.text = f.length > 5 ? f[5] : null;
				t.extra = f.length > 6 ? f[6] : null;
				things.put(t.kind + ":" + t.key, t);
				if (t.id != 0) {
					things.put(t.kind + ":" + t.id, t);
				}
			}
		}
	}

	List<Rec> recsOf(String userKey) {
		return recs.computeIfAbsent(userKey, k -> new ArrayList<Rec>());
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			// read off the raw request line: a doubled slash would otherwise start an authority
			String raw = ex.getRequestURI().toString().split("\\?")[0];
			String path = URLDecoder.decode(raw, StandardCharsets.UTF_8).replaceAll("/+", "/");
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (host.startsWith("img")) {
				image(ex, path);
			} else if (host.equals("api.douban.com")) {
				api(ex, path, query);
			} else if (path.startsWith(AUTH)) {
				auth(ex, path, query);
			} else {
				String page = host.equals("site.douban.com") ? sitePage(path, query) : wwwPage(path, query);
				if (page == null) {
					send(ex, 404, "text/plain", "not found");
				} else {
					send(ex, 200, "text/html; charset=utf-8", "<html><body>\n" + page + "\n</body></html>");
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- pages of www.douban.com ----

	String wwwPage(String path, Map<String, String> q) {
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		Matcher m;
		if ((m = match("^/(people|host|minisite)/([^/]+)/photos$", path)) != null) {
			Thing owner = things.get(("people".equals(m.group(1)) ? "user" : m.group(1)) + ":" + m.group(2));
			String ownerKey = owner == null ? null : owner.kind + ":" + owner.key;
			return albumList(WWW + path, ownerKey, start);
		}
		if ((m = match("^/photos/album/(\\d+)/$", path)) != null) {
			return photoWraps(albums.get(Integer.parseInt(m.group(1))), start, PHOTOS_A_PAGE, WWW + "/photos/photo/");
		}
		if ((m = match("^/minisite/([^/]+)/public_album/(\\d+)/$", path)) != null) {
			return photoWraps(albums.get(Integer.parseInt(m.group(2))), start, PHOTOS_A_PAGE, WWW + "/photos/photo/");
		}
		if ((m = match("^/minisite/([^/]+)/$", path)) != null) {
			Thing minisite = things.get("minisite:" + m.group(1));
			if (minisite == null) {
				return null;
			}
			StringBuilder b = new StringBuilder("<h1>" + minisite.name + "</h1>\n");
			for (Album a : albumsOf("public:" + minisite.key)) {
				String url = WWW + "/minisite/" + minisite.key + "/public_album/" + a.id + "/";
				b.append("<div class=\"public\"><a href=\"" + url + "\"><img src=\"" + albumIcon(a) + "\" /></a></div>\n");
			}
			return b.toString();
		}
		if ((m = match("^/people/([^/]+)/(minisite|artist)$", path)) != null) {
			Thing user = things.get("user:" + m.group(1));
			if (user == null) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (Thing t : linked(user, "artist".equals(m.group(2)) ? "artist" : "host|site|minisite")) {
				b.append("<div class=\"photoin\"><img src=\"" + thumbnail(t) + "\" /><a href=\"" + url(t) + "\">"
						+ t.name + "</a></div>\n");
			}
			return b.toString();
		}
		if ((m = match("^/people/([^/]+)/online/$", path)) != null) {
			Thing user = things.get("user:" + m.group(1));
			if (user == null) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (Thing t : linked(user, "online")) {
				b.append("<div class=\"nof online_nof\"><a href=\"" + url(t) + "\"><img src=\"" + thumbnail(t)
						+ "\" /></a>\n<a href=\"" + url(t) + "\">" + t.name + "</a></div>\n");
			}
			return b.toString();
		}
		if ((m = match("^/online/(\\d+)/$", path)) != null) {
			Thing event = things.get("online:" + m.group(1));
			if (event == null) {
				return null;
			}
			StringBuilder b = new StringBuilder("<h1>" + event.name + "</h1>\n");
			for (Album a : albumsOf("online:" + event.key)) {
				b.append("<a href=\"" + url(event) + "album/" + a.id + "/\">相册(" + a.count + ")</a>\n");
				if (a.count > 0) {
					b.append("<span class=\"fil\"><a href=\"" + url(event) + "photo/" + (a.id * 1000) + "/\"><img src=\""
							+ photoThumb(a.id * 1000) + "\" /></a></span>\n");
				}
			}
			return b.toString();
		}
		if ((m = match("^/online/(\\d+)/album/(\\d+)/$", path)) != null) {
			return photoWraps(albums.get(Integer.parseInt(m.group(2))), start, EVENT_PHOTOS_A_PAGE,
					WWW + "/online/" + m.group(1) + "/photo/");
		}
		if ((m = match("^/host/([^/]+)/events$", path)) != null) {
			Thing host = things.get("host:" + m.group(1));
			if (host == null) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (Thing e : linked(host, "event")) {
				b.append("<div class=\"nof clearfix\"><img src=\"" + thumbnail(e) + "\" />\n<a href=\"" + url(e) + "\">"
						+ e.name + "</a>\n<div class=\"pl intro\">" + e.text + "<br/></div></div>\n");
			}
			return b.toString();
		}
		if ((m = match("^/artist/([^/]+)/$", path)) != null) {
			Thing artist = things.get("artist:" + m.group(1));
			if (artist == null) {
				return null;
			}
			StringBuilder b = new StringBuilder("<h1>" + artist.name + "</h1>\n");
			for (Album a : albumsOf("artist:" + artist.key)) {
				b.append("<div id=\"fans_album\"><a href=\"" + WWW + "/photos/album/" + a.id + "/\">" + a.name + "</a></div>\n");
			}
			return b.toString();
		}
		return null;
	}

	/** An album list, 16 a page, with links to every other page as its paginator. */
	String albumList(String base, String ownerKey, int start) {
		List<Album> list = albumsOf(ownerKey);
		StringBuilder b = new StringBuilder();
		for (Album a : list.subList(Math.min(start, list.size()), Math.min(start + ALBUMS_A_PAGE, list.size()))) {
			String url = WWW + "/photos/album/" + a.id + "/";
			b.append("<div class=\"albumlst\">\n<a class=\"album_photo\" href=\"" + url + "\"><img class=\"album\" src=\""
					+ albumIcon(a) + "\"/></a>\n<div class=\"pl2\"><a href=\"" + url + "\">" + a.name + "</a></div>\n"
					+ "<span class=\"pl\">" + a.count + "张照片 " + a.date + "创建</span>\n"
					+ "<div class=\"albumlst_descri\">" + a.desc + "</div>\n</div>\n");
		}
		b.append("<div class=\"paginator\">");
		for (int s = 0; s < list.size(); s += ALBUMS_A_PAGE) {
			b.append("<a href=\"" + base + "?start=" + s + "\">" + (s / ALBUMS_A_PAGE + 1) + "</a> ");
		}
		return b.append("</div>").toString();
	}

	/** One page of an album's photos, in photo_wrap blocks. */
	String photoWraps(Album a, int start, int size, String photoLink) {
		return photoBlocks(a, start, size, photoLink, "photo_wrap");
	}

	/** One page of an album's photos, in blocks of the class that the page kind uses. */
	String photoBlocks(Album a, int start, int size, String photoLink, String blockClass) {
		if (a == null) {
			return null;
		}
		StringBuilder b = new StringBuilder("<h1>" + a.name + "</h1>\n");
		for (int i = start; i < Math.min(start + size, a.count); i++) {
			int id = a.id * 1000 + i;
			b.append("<div class=\"" + blockClass + "\">\n<a href=\"" + photoLink + id + "/\" title=\"" + a.name + " " + (i + 1)
					+ "\">\n<img src=\"" + photoThumb(id) + "\" /></a>\n</div>\n");
		}
		return b.toString();
	}

	// ---- pages of site.douban.com ----

	String sitePage(String path, Map<String, String> q) {
		int start = Integer.parseInt(q.getOrDefault("start", "0"));
		Matcher m;
		if ((m = match("^/widget/(photos|public_album)/(\\d+)/$", path)) != null) {
			return photoBlocks(albums.get(Integer.parseInt(m.group(2))), start, SITE_PHOTOS_A_PAGE,
					WWW + "/photos/photo/", "photo-item");
		}
		if ((m = match("^/([^/]+)/(room/(\\d+)/)?$", path)) != null) {
			Thing site = things.get("site:" + m.group(1));
			if (site == null) {
				return null;
			}
			StringBuilder b = new StringBuilder("<div class=\"nav-items\">\n");
			for (Thing room : linked(site, "room")) {
				b.append("<a href=\"" + url(site) + "room/" + room.key + "/\"><span>" + room.name + "</span></a>\n");
			}
			b.append("</div>\n");
			String roomKey = m.group(3) != null ? m.group(3) : site.links.isEmpty() ? null
					: things.get(site.links.get(0)).key;
			for (Album a : albumsOf("room:" + roomKey)) {
				String prefix = "public_album".equals(a.kind) ? "public_album" : "photos";
				b.append("<div class=\"mod\" id=\"" + prefix + "-" + a.id + "\"><h2><span>" + a.name + "</span></h2>\n<a href=\""
						+ SITE + "/widget/" + prefix + "/" + a.id + "/\"><img src=\"" + albumIcon(a) + "\" /></a></div>\n");
			}
			return b.toString();
		}
		return null;
	}

	// ---- images ----

	static final Pattern IMAGE = Pattern.compile("^/(icon/u\\d+-1|view/(photo/(thumb|photo|albumicon)/public/p\\d+|"
			+ "(host|site|minisite|online|event|artist)/public/[\\w-]+))\\.jpg$");

	/** A small image of its own colour for every image that the pages and feeds name. */
	void image(HttpExchange ex, String path) throws IOException {
		// Every image is a 32-pixel square of one colour taken from the path's hash, where Douban
		// serves the picture itself; paths outside IMAGE get 404.
		if (!IMAGE.matcher(path).matches()) {
			send(ex, 404, "text/plain", "no image");
			return;
		}
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	// ---- OAuth 1.0: tokens issued, approval at once ----

	void auth(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		// Tokens are random and each secret is just the token's first eight characters; no
		// consumer key is ever read, though OAuth 1.0 has the provider issue request tokens only
		// to known consumers.
		if (path.equals(AUTH + "request_token")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(token, null);
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token.substring(0, 8));
		} else if (path.equals(AUTH + "authorize")) {
			String token = q.get("oauth_token");
			String callback = q.get("oauth_callback");
			if (!requestTokens.containsKey(token) || callback == null) {
				send(ex, 400, "text/plain", "unknown request token");
				return;
			}
			// Approval is given at once for the data file's login user and the browser is sent
			// straight to the callback, with none of the sign-in and consent step that OAuth 1.0
			// puts before it.
			requestTokens.put(token, login);
			ex.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token);
			send(ex, 302, "text/plain", "");
		} else if (path.equals(AUTH + "access_token")) {
			String approvedFor = requestTokens.remove(oauthToken(ex));
			if (approvedFor == null) {
				send(ex, 401, "text/plain", "request token not approved");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			accessTokens.put(token, approvedFor);
			send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token.substring(0, 8)
					+ "&douban_user_id=" + things.get("user:" + approvedFor).id);
		} else if (path.startsWith(AUTH + "access_token/") && "DELETE".equals(ex.getRequestMethod())) {
			boolean revoked = accessTokens.remove(path.substring((AUTH + "access_token/").length())) != null;
			send(ex, revoked ? 200 : 404, "text/plain", revoked ? "revoked" : "unknown token");
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/**
	 * Only the token is taken from the Authorization header; signature, timestamp and nonce go
	 * unchecked, where OAuth 1.0 has the provider verify them on each signed request.
	 */
	static String oauthToken(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = header == null ? null : Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header);
		return m != null && m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	// ---- API v1 ----

	void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String me = accessTokens.get(oauthToken(ex));
		Matcher m;
		if (path.equals("/recommendations") && "POST".equals(ex.getRequestMethod())) {
			if (me == null) {
				send(ex, 401, "text/plain", "login needed");
				return;
			}
			String entry = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			Rec rec = new Rec();
			rec.title = unescape(first(entry, "<title>(.*?)</title>"));
			rec.comment = unescape(first(entry, "name=\"comment\">(.*?)</db:attribute>"));
			rec.related = unescape(first(entry, "<link href=\"(.*?)\""));
			rec.type = "VIEW";
			recsOf(me).add(0, rec);
			send(ex, 201, "application/atom+xml", "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>" + escape(rec.title)
					+ "</title></entry>");
			return;
		}
		// Apart from the recommendation POST, only a person's entry and their friends, contacts
		// and recommendations feeds are served; every other API path gets 404, though Douban's API
		// v1 covers more.
		if ((m = match("^/people/([^/]+)(/(friends|contacts|recommendations))?$", path)) == null) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String who = m.group(1).equals("@me") ? me : m.group(1);
		Thing user = who == null ? null : things.get("user:" + who);
		if (user == null || (m.group(3) != null && !m.group(3).equals("recommendations") && me == null)) {
			send(ex, user == null && who != null ? 404 : 401, "text/plain", "no such user, or login needed");
			return;
		}
		if (m.group(3) == null) {
			send(ex, 200, "application/atom+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + userEntry(user, true));
			return;
		}
		int from = Integer.parseInt(q.getOrDefault("start-index", "1")) - 1;
		int max = Integer.parseInt(q.getOrDefault("max-results", "10"));
		List<String> entries = new ArrayList<String>();
		if (m.group(3).equals("recommendations")) {
			for (Rec rec : recsOf(user.key)) {
				entries.add(recEntry(rec));
			}
		} else {
			for (String link : user.links) {
				if (link.startsWith(m.group(3) + ":")) {
					entries.add(userEntry(things.get("user:" + link.substring(m.group(3).length() + 1)), false));
				}
			}
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:db=\"http://www.douban.com/xmlns/\" xmlns:opensearch=\"http://a9.com/-/spec/opensearchrss/1.0/\">\n"
				+ "<title>" + escape(user.name) + "</title>\n<opensearch:totalResults>" + entries.size()
				+ "</opensearch:totalResults>\n");
		for (String entry : entries.subList(Math.min(Math.max(from, 0), entries.size()), Math.min(Math.max(from, 0) + max, entries.size()))) {
			b.append(entry);
		}
		send(ex, 200, "application/atom+xml", b.append("</feed>").toString());
	}

	String userEntry(Thing u, boolean root) {
		return "<entry" + (root ? " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.douban.com/xmlns/\"" : "")
				+ ">\n<id>" + API + "/people/" + u.id + "</id>\n<title>" + escape(u.name) + "</title>\n"
				+ "<link href=\"" + API + "/people/" + u.id + "\" rel=\"self\"/>\n"
				+ "<link href=\"" + url(u) + "\" rel=\"alternate\"/>\n"
				+ "<link href=\"" + thumbnail(u) + "\" rel=\"icon\"/>\n"
				+ element("content", u.extra) + element("db:location", u.city) + element("db:signature", u.text)
				+ element("db:uid", u.key) + "</entry>\n";
	}

	/** The element, or nothing where the data leaves it empty. */
	static String element(String name, String text) {
		return text == null || text.isEmpty() ? "" : "<" + name + ">" + escape(text) + "</" + name + ">\n";
	}

	/**
	 * An album recommendation in the form the app reads: its content links the owner and the
	 * album, its comment is "x##TYPE##imgN/path##total##text".
	 */
	String recEntry(Rec rec) {
		Matcher m = match("/photos/album/(\\d+)/$", rec.related);
		Album a = m == null ? null : albums.get(Integer.parseInt(m.group(1)));
		String category, content, comment;
		if (a != null) {
			Thing owner = things.get(a.owner);
			category = "photo_album";
			content = owner != null && owner.kind.equals("user")
					? "推荐<a href=\"" + url(owner) + "\">" + owner.name + "</a>的相册<a href=\"" + rec.related + "\">" + a.name + "</a>"
					: "推荐相册<a href=\"" + rec.related + "\">" + a.name + "</a>";
			comment = "x##" + rec.type + "##" + albumIcon(a).replace("http://", "").replace(".douban.com", "").replace(".jpg", "")
					+ "##" + a.count + "##" + rec.comment;
		} else {
			category = rec.related.contains("/photo/") ? "photo" : "event";
			content = "推荐<a href=\"" + rec.related + "\">" + rec.title + "</a>";
			comment = rec.comment;
		}
		return "<entry>\n<title>" + escape(rec.title != null ? rec.title : a != null ? a.name : "") + "</title>\n<content type=\"html\">"
				+ escape(content) + "</content>\n<db:attribute name=\"category\">" + category + "</db:attribute>\n"
				+ "<db:attribute name=\"comment\">" + escape(comment) + "</db:attribute>\n</entry>\n";
	}

	// ---- the data's names ----

	/** What the owner links to (follows, holds) of the kinds given as a regex. */
	List<Thing> linked(Thing owner, String kinds) {
		List<Thing> list = new ArrayList<Thing>();
		for (String link : owner.links) {
			Thing t = things.get(link);
			if (t != null && t.kind.matches(kinds)) {
				list.add(t);
			}
		}
		return list;
	}

	List<Album> albumsOf(String owner) {
		List<Album> list = new ArrayList<Album>();
		for (Album a : albums.values()) {
			if (a.owner.equals(owner)) {
				list.add(a);
			}
		}
		return list;
	}

	static String photoThumb(int photoId) {
		return IMG + "/view/photo/thumb/public/p" + photoId + ".jpg";
	}

	static String albumIcon(Album a) {
		return IMG + "/view/photo/albumicon/public/p" + (a.id * 1000) + ".jpg";
	}

	static String thumbnail(Thing t) {
		return t.kind.equals("user") ? IMG + "/icon/u" + t.id + "-1.jpg" : IMG + "/view/" + t.kind + "/public/" + t.key + ".jpg";
	}

	static String url(Thing t) {
		switch (t.kind) {
		case "user":
			return WWW + "/people/" + t.key + "/";
		case "site":
			return SITE + "/" + t.key + "/";
		default:
			return WWW + "/" + t.kind + "/" + t.key + "/";
		}
	}

	// ---- plumbing ----

	static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m : null;
	}

	static String first(String text, String regex) {
		Matcher m = match(regex, text);
		return m == null ? null : m.group(1);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unescape(String text) {
		return text == null ? null : text.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}

	static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
	}
}
