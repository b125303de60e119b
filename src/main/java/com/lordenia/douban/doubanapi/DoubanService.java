/*
 * Reads and writes the Douban API. Each public call builds a URL and goes through feed(), which
 * calls request() and parses the answer as a namespace-aware DOM. The results are then mapped onto
 * model objects by toUser(), text() and attribute(). Recommendations are posted as small Atom
 * entries through the same request(), which signs a call only when a token is given. Online events
 * are scraped from the web page by EventHtmlParser instead. Every member is static and there is no
 * shared mutable state, so each call opens and closes its own connection.
 */
package com.lordenia.douban.doubanapi;

import android.util.Log;

import com.lordenia.douban.doubanapi.html.EventHtmlParser;
import com.lordenia.douban.exception.DoubanOAuthException;
import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Connection;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.RecommendationType;
import com.lordenia.douban.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Douban API v1: Atom feeds in the db: namespace, requests signed with OAuth 1.0 when a token is
 * given. Public feeds are read unsigned.
 */
public class DoubanService {
	private static final String TAG = DoubanService.class.getSimpleName();

	private static final String CONSUMER_KEY = "douban-foto-app";
	private static final String CONSUMER_SECRET = "douban-foto-app";

	/**
	 * Base for the three OAuth endpoints and for revoking a token.
	 */
	private static final String AUTH_URL = "http://www.douban.com/service/auth/";
	private static final String API_URL = "http://api.douban.com/";
	/**
	 * The namespace URIs that every getElementsByTagNameNS lookup uses; they must match the feed's
	 * own namespaces exactly, because the parser is namespace-aware.
	 */
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String DB = "http://www.douban.com/xmlns/";

	/**
	 * Friends and contacts come 10 a page, as the friends list asks for them.
	 */
	private static final int USERS_PER_PAGE = 10;
	/**
	 * getRecentRecommendations turns its 0-based page into a 1-based start index with this size,
	 * e.g. page 2 asks for start-index 21.
	 */
	private static final int RECOMMENDATIONS_PER_PAGE = 10;

	/**
	 * Takes the digits ending a URL, with or without a trailing slash: ".../people/1234/" and
	 * ".../people/1234" both give 1234, while a URL ending in anything else gives no match.
	 */
	private static final Pattern ID_IN_URL = Pattern.compile("/(\\d+)/?$");

	/**
	 * Without a token the consumer carries only the app's key, which is what the request-token
	 * step needs; with a token it signs requests as that user.
	 */
	public static OAuthConsumer getOAuthConsumer(String token, String tokenSecret) {
		OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		if (token != null) {
			consumer.setTokenWithSecret(token, tokenSecret);
		}
		return consumer;
	}

	/**
	 * The three endpoints are passed in the order the signpost constructor takes them: request
	 * token, access token, authorize.
	 */
	public static OAuthProvider getOAuthProvider() {
		return new DefaultOAuthProvider(AUTH_URL + "request_token", AUTH_URL + "access_token",
				AUTH_URL + "authorize");
	}

	/**
	 * Revokes the access token; a failure is only logged, since the login is dropped anyway.
	 */
	public static void logoutOAuth(String token) {
		try {
			// The DELETE goes out unsigned, because the first argument is null, and the token
			// travels in the path.
			request(null, null, "DELETE", AUTH_URL + "access_token/" + token, null);
		} catch (Exception e) {
			Log.e(TAG, "Fail to revoke the token", e);
		}
	}

	/**
	 * The login user; its name is the login handle, as "people/{handle}/" urls need it.
	 */
	public static User getCurrentLogin(String token, String tokenSecret) throws DoubanOAuthException,
			ParseException {
		// "%40me" is "@me" URL-encoded. The answer's root element is itself the user's entry, so
		// it goes straight to toUser.
		Element entry = feed(token, tokenSecret, API_URL + "people/%40me").getDocumentElement();
		User user = toUser(entry);
		// Replaces the name that toUser took from the title.
		user.setName(text(entry, DB, "uid"));
		return user;
	}

	/**
	 * Ten friends or contacts of the user from the 1-based start index.
	 */
	public static List<User> getFriendOrContacts(String token, String tokenSecret, int userId,
			Connection connection, int startIndex) throws DoubanOAuthException, ParseException {
		// Any value other than FRIEND, null included, asks for contacts.
		String kind = connection == Connection.FRIEND ? "friends" : "contacts";
		Document feed = feed(token, tokenSecret, API_URL + "people/" + userId + "/" + kind
				+ "?start-index=" + startIndex + "&max-results=" + USERS_PER_PAGE);
		List<User> users = new ArrayList<User>();
		NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
		for (int i = 0; i < entries.getLength(); i++) {
			users.add(toUser((Element) entries.item(i)));
		}
		return users;
	}

	/**
	 * One page of the user's recommendations, page 0 first. Only photo and album recommendations
	 * are kept; the type is set before the content and the comment, as the model reads them.
	 */
	public static List<Recommendation> getRecentRecommendations(String token, String tokenSecret,
			int userId, User recommender, int page) throws DoubanOAuthException, ParseException {
		// page * 10 + 1 makes page 0 start at 1 and page 3 at 31.
		Document feed = feed(token, tokenSecret, API_URL + "people/" + userId
				+ "/recommendations?start-index=" + (page * RECOMMENDATIONS_PER_PAGE + 1)
				+ "&max-results=" + RECOMMENDATIONS_PER_PAGE);
		List<Recommendation> result = new ArrayList<Recommendation>();
		NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String category = attribute(entry, "category");
			RecommendationType type = "photo_album".equals(category) ? RecommendationType.PHOTO_ALBUM
					: "photo".equals(category) ? RecommendationType.PHOTO : null;
			if (type == null) {
				continue;
			}
			Recommendation recommendation = new Recommendation();
			recommendation.setType(type);
			recommendation.setApiUrl(text(entry, ATOM, "id"));
			recommendation.setTitle(text(entry, ATOM, "title"));
			recommendation.setPublished(text(entry, ATOM, "published"));
			recommendation.setContent(text(entry, ATOM, "content"));
			recommendation.setComment(attribute(entry, "comment"));
			result.add(recommendation);
		}
		return result;
	}

	public static String getSignature(String token, String tokenSecret, int userId)
			throws DoubanOAuthException, ParseException {
		// Returns null when the profile has no signature element.
		return text(feed(token, tokenSecret, API_URL + "people/" + userId).getDocumentElement(), DB,
				"signature");
	}

	/**
	 * The online events of the handle's kind ("participate", ...) from the given offset.
	 */
	public static List<Event> getUserOnlineEvents(String token, String tokenSecret, String handle,
			String type, int start) throws ParseException {
		// Reads the public web page rather than an API feed, so a failure here surfaces only as a
		// ParseException.
		return EventHtmlParser.getOnlineEvents("http://www.douban.com/people/" + handle
				+ "/online/?type=" + type + "&start=" + start);
	}

	public static void postAlbumReference(String token, String tokenSecret, String title,
			String comment, int albumId) throws DoubanOAuthException {
		// The album's web page, with its trailing slash, becomes the related link of the
		// recommendation.
		postRecommendation(token, tokenSecret, title, comment, "http://www.douban.com/photos/album/"
				+ albumId + "/");
	}

	public static void postEventReference(String token, String tokenSecret, String title,
			String comment, String eventUrl) throws DoubanOAuthException {
		postRecommendation(token, tokenSecret, title, comment, eventUrl);
	}

	public static void postFotoReference(String token, String tokenSecret, String title,
			String comment, int fotoId) throws DoubanOAuthException {
		postRecommendation(token, tokenSecret, title, comment, "http://www.douban.com/photos/photo/"
				+ fotoId + "/");
	}

	/**
	 * Refused without a valid token: the login is needed to recommend.
	 */
	private static void postRecommendation(String token, String tokenSecret, String title,
			String comment, String related) throws DoubanOAuthException {
		// The check comes before the entry is built, so no request is sent without a login.
		if (token == null) {
			throw new DoubanOAuthException("Login needed to recommend " + related);
		}
		// Every value is escaped, and escape turns null into an empty string, so a null comment
		// posts an empty attribute.
		String entry = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<entry xmlns=\"" + ATOM + "\" xmlns:db=\"" + DB + "\">"
				+ "<title>" + escape(title) + "</title>"
				+ "<db:attribute name=\"comment\">" + escape(comment) + "</db:attribute>"
				+ "<link href=\"" + escape(related) + "\" rel=\"related\"/></entry>";
		// The answer's body is discarded; a non-2xx status still throws.
		request(token, tokenSecret, "POST", API_URL + "recommendations", entry);
	}

	/**
	 * Fields missing from the entry stay null. The id is taken from the id URL first, and the icon
	 * link can then replace it, because User.setIcon sets the id from any icon that names a user.
	 */
	private static User toUser(Element entry) {
		User user = new User();
		user.setName(text(entry, ATOM, "title"));
		user.setDesc(text(entry, ATOM, "content"));
		user.setDoubanUid(text(entry, DB, "uid"));
		user.setCity(text(entry, DB, "location"));
		user.setSignature(text(entry, DB, "signature"));
		// String.valueOf turns a missing id into "null", which does not match, so doubanId stays 0
		// instead of throwing.
		Matcher matcher = ID_IN_URL.matcher(String.valueOf(text(entry, ATOM, "id")));
		if (matcher.find()) {
			user.setDoubanId(Integer.parseInt(matcher.group(1)));
		}
		NodeList links = entry.getElementsByTagNameNS(ATOM, "link");
		for (int i = 0; i < links.getLength(); i++) {
			Element link = (Element) links.item(i);
			// The alternate link fills both the Douban URL and the home page; if there are
			// several, the last one wins.
			if ("alternate".equals(link.getAttribute("rel"))) {
				user.setDoubanURL(link.getAttribute("href"));
				user.setHomePage(link.getAttribute("href"));
			} else if ("icon".equals(link.getAttribute("rel"))) {
				user.setIcon(link.getAttribute("href"));
			}
		}
		return user;
	}

	/**
	 * The text of the first child element of that name, or null without one.
	 */
	private static String text(Element parent, String namespace, String name) {
		// The lookup matches descendants at any depth in document order, not only direct children.
		NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String attribute(Element entry, String name) {
		// Returns the first db:attribute whose name matches, or null.
		NodeList nodes = entry.getElementsByTagNameNS(DB, "attribute");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element attribute = (Element) nodes.item(i);
			if (name.equals(attribute.getAttribute("name"))) {
				return attribute.getTextContent();
			}
		}
		return null;
	}

	private static String escape(String text) {
		// "&" is replaced first so the entities added after it are not escaped again: "a<b"
		// becomes "a&lt;b", not "a&amp;lt;b".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Document feed(String token, String tokenSecret, String url)
			throws DoubanOAuthException, ParseException {
		byte[] body = request(token, tokenSecret, "GET", url, null);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness the NS lookups above would find no elements.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			throw new ParseException("Fail to read the feed of " + url, e);
		}
	}

	/**
	 * Sends the request, signed when a token is given, and returns the body of a 2xx answer. Any
	 * other answer, or no answer, is a DoubanOAuthException.
	 */
	private static byte[] request(String token, String tokenSecret, String method, String url,
			String entry) throws DoubanOAuthException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// setDoOutput and the content type have to be set before signing and before the stream
			// opens.
			if (entry != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/atom+xml; charset=utf-8");
			}
			if (token != null) {
				// Signing comes after the method and headers are set and before the output stream
				// is opened, because opening it connects, and headers can no longer change after
				// that.
				getOAuthConsumer(token, tokenSecret).sign(connection);
			}
			if (entry != null) {
				OutputStream out = connection.getOutputStream();
				out.write(entry.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// status / 100 accepts 200 through 299: 201 passes, 304 throws.
			if (status / 100 != 2) {
				throw new DoubanOAuthException(method + " " + url + " answered " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// The whole body is buffered in memory before it is returned.
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toByteArray();
		} catch (DoubanOAuthException e) {
			throw e;
		} catch (Exception e) {
			throw new DoubanOAuthException("Fail to " + method + " " + url, e);
		} finally {
			if (connection != null) {
				// Disconnects on every path, whether it returned or threw.
				connection.disconnect();
			}
		}
	}
}
