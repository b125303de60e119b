/*
 * Gathers static helpers: recommendation-type descriptions read from a string-array resource,
 * regex matchers over HTML link snippets, id parsers for URLs, a photo folder on external storage,
 * and ImageDownloader factories. initRmd must run before getRecmdAlbumDesc can return any text,
 * and initDir must run before storeToFile, whose path starts with photoDir.
 */
package com.lordenia.douban.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lordenia.douban.R;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

	static final String FILE_SEPERATOR = System
			.getProperty("file.separator");

	static final Map<Recommendation.Rmd_type, String> recmd = new HashMap<Recommendation.Rmd_type, String>();

	private static File ExternalDir = Environment.getExternalStorageDirectory();
	private static File photoDir;

	/**
	 * Each entry is split at every dash. The first part must be an exact Rmd_type constant name,
	 * or valueOf throws IllegalArgumentException, and only the second part is stored, so
	 * "NAME-a-b" keeps "a" and an entry with no dash fails on tokens[1]. A repeated name
	 * overwrites the earlier text.
	 */
	public static void initRmd(Context con) {
		String[] entries = con.getResources().getStringArray(R.array.recomd_type);
		for (int i = 0; i < entries.length; i++) {
			String[] tokens = entries[i].split("-");
			recmd.put(Recommendation.Rmd_type.valueOf(tokens[0]), tokens[1]);
		}
	}

	public static String getRecmdAlbumDesc(Recommendation.Rmd_type type) {
		return recmd.get(type);
	}

	/**
	 * The Matcher comes back unmatched, so callers must run matches() or find() before reading
	 * groups. Here groups 1 and 2 are the first link's href and text, and groups 3 and 4 are the
	 * second link's.
	 */
	public static Matcher isUserAlbum(String content) {
		Pattern pattern = Pattern
		.compile(".+<a\\shref=\"(.+)\">(.+)</a>.+<a\\shref=\"(.+)\">(.+)</a>.*",
				Pattern.UNICODE_CASE);
		return pattern.matcher(content);
	}

	/**
	 * Same shape as isRecommendSitePhoto, except that the link text in group 2 may be empty.
	 */
	public static Matcher isSiteAlbum(String content) {
		Pattern pattern = Pattern.compile(".+<a\\shref=\"(.+)\">(.*)</a>.*",
				Pattern.UNICODE_CASE);
		return pattern.matcher(content);
	}

	/**
	 * Groups 1 and 2 are the first link's href and text, group 3 is the second link's href only,
	 * and groups 4 and 5 are the third link's href and its possibly empty text.
	 */
	public static Matcher isRecommendUserPhoto(String content) {
		Pattern pattern = Pattern
				.compile(
						".+<a\\shref=\"(.+)\">(.+)</a>.+<a\\shref=\"(.+)\">.+</a>.*<a\\shref=\"(.+)\">(.*)</a>.*",
						Pattern.UNICODE_CASE);
		return pattern.matcher(content);
	}

	public static Matcher isRecommendSitePhoto(String content) {
		Pattern pattern = Pattern.compile(".+<a\\shref=\"(.+)\">(.+)</a>.*",
				Pattern.UNICODE_CASE);
		return pattern.matcher(content);
	}

	/**
	 * Keeps the Pictures folder under the external storage root in photoDir, creating it and any
	 * missing parents first.
	 */
	public static void initDir() {
		Log.d("initDir", ExternalDir.getAbsolutePath());
		photoDir = new File(ExternalDir.getAbsolutePath()
				+ FILE_SEPERATOR + "Pictures");
		if (!photoDir.exists()) {
			photoDir.mkdirs();
		}
	}

	public static User initUser() {
		User user = new User();
		user.setDoubanId(48260777);
		user.setDoubanUid("48260777");
		user.setDoubanURL("http://www.douban.com/people/48260777/");
		user.setHomePage("http://www.douban.com/people/48260777/");
		user.setName("recommendator");
		user.setDesc("recommendator");
		return user;
	}

	/**
	 * The name gets the current milliseconds appended, so "cover" at 12345 gives
	 * Pictures/cover12345.jpg. The bitmap is written as JPEG at quality 85, and null is returned
	 * if graph is null or writing throws.
	 */
	public static File storeToFile(String fileName, Bitmap graph,
			Context context) {
		FileOutputStream output = null;
		String s = photoDir + FILE_SEPERATOR + fileName
				+ System.currentTimeMillis() + ".jpg";
		try {
			output = new FileOutputStream(s);
			if (graph == null) {
				Log.d("storeToFile", "graph is null");
				return null;
			}
			graph.compress(Bitmap.CompressFormat.JPEG, 85, output);
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing was saved, as with a null bitmap.
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {

				}
			}
		}
		return new File(s);

	}
	
	/**
	 * Tries "/icon/u<digits>" first and then "/icon/us<digits>". ".../icon/u123-4.jpg" gives 123,
	 * while ".../icon/us55.jpg" fails the first pattern because 's' is not a digit and gives 55
	 * from the second. No match returns 0.
	 */
	public static int parseUserIdFromIcon(String icon) {
		Log.d("UTIL", "icon = " + icon);
		int user_id = 0;
		Pattern pattern = Pattern.compile("/icon/u(\\d+)(-*)(\\d*).jpg");
		Matcher matcher = pattern.matcher(icon);
		if (matcher != null && matcher.find()) {
			user_id = Integer.parseInt(matcher.group(1));
		} else {
			matcher = Pattern.compile("/icon/us(\\d+)(-*)(\\d*).jpg").matcher(icon);
			if (matcher != null && matcher.find()) {
				user_id = Integer.parseInt(matcher.group(1));
			}
		}
		return user_id;
	}

	/**
	 * A trailing slash is required: ".../album/42/" gives 42, but ".../album/42" gives 0.
	 */
	public static int parseAlbumId(String url) {
		Pattern pattern = Pattern.compile("/album/(\\d+)/");
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		} else {
			return 0;
		}
	}

	/**
	 * Only digit ids count: ".../people/123/" gives 123, while ".../people/abc/" gives 0.
	 */
	public static int parseUserId(String url) {
		Log.d("TAG", "parse url id " + url);
		Pattern pattern = Pattern.compile("/people/(\\d+)/");
		Matcher matcher = pattern.matcher(url);
		String idText = null;
		if (matcher != null && matcher.find()) {
			idText = matcher.group(1);
		}
		int userId = 0;
		if (idText != null) {
			userId = Integer.parseInt(idText);
		}
		return userId;

	}

	public static String parseUserUid(String url) {
		// The uid is the one path segment after "/people/", so ".../people/abc/photos/" gives "abc".
		Pattern pattern = Pattern.compile("/people/([^/]+)/");
		Matcher matcher = pattern.matcher(url);
		if (matcher != null && matcher.find()) {
			return matcher.group(1);
		}
		return null;

	}

	/**
	 * The three factories build a new ImageDownloader on each call and differ only in the bitmap
	 * they pass: this drawable, or a fresh blank 60x60 or 48x48 RGB_565 bitmap.
	 */
	public static ImageDownloader getDownloader(Context context) {
		return new ImageDownloader(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.background));
	}

	public static ImageDownloader getRecomdDownloader(Context context) {
		return new ImageDownloader(Bitmap.createBitmap(60, 60,
				Bitmap.Config.RGB_565));
	}

	public static ImageDownloader getFriendDownloader(Context context) {
		return new ImageDownloader(Bitmap.createBitmap(48, 48,
				Bitmap.Config.RGB_565));
	}
}
