/*
 * Builds lists of albums and photos from a user's or a site's photo pages by fetching each page
 * with getPage and cutting fields out of the markup by substring search. Album lists come from the
 * user's photos page plus following pages found through start-offset links. Each of those pages
 * goes to parseAlbums, which appends new albums to one shared list. Photo lists are fetched one
 * page at a time, with the page number turned into a start offset from the per-page constants.
 * They are parsed either by the inherited parseFotos or, for photo-item markup, by
 * parseSiteAlbumFotos.
 */
package com.lordenia.douban.doubanapi.html;

import android.util.Log;

import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlbumHtmlParser extends AbstractHtmlParser{

	private static final String TAG = AlbumHtmlParser.class.getSimpleName();

	public static List<Album> getAlbumsForHost(String hostURL) throws ParseException
	{
		return getAlbumsForUser(hostURL);
	}
	
	/**
	 * Joins the user URL and photos with exactly one slash, so both "u" and "u/" give "u/photos".
	 */
	public static List<Album> getAlbumsForUser(String userDoubanUrl) throws ParseException
	{
		String targetUrl = "";
		if(userDoubanUrl.endsWith("/"))
		{
			targetUrl = userDoubanUrl + "photos";
		}
		else
		{
			targetUrl = userDoubanUrl + "/photos";
		}
		
		String html = getPage(targetUrl);
		List<Album> albums = new ArrayList<Album>();
		parseAlbums(html, albums);

		int page = 1;
		
		// Page n of the album list starts at n * ALBUMS_ON_PAGE, so the first follow-up link
		// looked for is ?start=16. The loop fetches at most 7 more pages and stops when page
		// reaches 8.
		String nextPageUrl = targetUrl + "?start=" + page * ALBUMS_ON_PAGE;
		int indexNextPage = html.indexOf(nextPageUrl);

		
		while(indexNextPage != -1 && page < 8)
		{
			page++;
			
			String htmlNextPage = getPage(nextPageUrl);
			parseAlbums(htmlNextPage, albums);

			nextPageUrl = targetUrl + "?start=" + page * ALBUMS_ON_PAGE;
			// Each next link is searched for in the first page's HTML, starting from where the
			// previous link was found.
			indexNextPage = html.indexOf(nextPageUrl, indexNextPage);
		}
		
		return albums;
	}
	
	
	/**
	 * Appends to and returns the list it is given, so calls for several pages build one result. An
	 * album is added only when both its URL and its thumbnail were found and no album already in
	 * the list has the same URL, compared ignoring case after trimming the stored one.
	 */
	private static List<Album> parseAlbums(String html, List<Album> albums)
	{
		int startIndex = html.indexOf("<div class=\"albumlst\">");

		while(startIndex != -1)
		{
			int indexOfAlbumLink = html.indexOf(ALBUM_START, startIndex);
			if(indexOfAlbumLink != -1)
			{
				Album a = new Album();
				//read url
				int indexOfSrc = html.indexOf(HREF, indexOfAlbumLink);
				if(indexOfSrc != -1)
				{
					// The URL runs from href=" to the next '">', and the album id is derived from
					// it by Util.parseAlbumId.
					String url = html.substring(indexOfSrc + HREF.length(), html.indexOf("\">", indexOfSrc));
					a.setUrl(url);
					a.setId(Util.parseAlbumId(url));
					
					//read thumbnail
					//<img class="album" src="http://img1.douban.com/view/album/icon/public/6479757.jpg" />
					int indexOfAlbumThumbnail = html.indexOf(IMG_CLASS_ALBUM_SRC, indexOfSrc);
					if(indexOfAlbumThumbnail != -1)
					{
						int indexOfAlbumThumbnailClose = html.indexOf("\"/>", indexOfAlbumThumbnail);
						String thumbnail = html.substring(indexOfAlbumThumbnail + IMG_CLASS_ALBUM_SRC.length(), indexOfAlbumThumbnailClose);
						a.setThumbnil(thumbnail);
					}

					//read title
					int indexOfTitle = html.indexOf(a.getUrl(), indexOfAlbumThumbnail);
					if(indexOfTitle != -1)
					{
						int indexOfTitleClose = html.indexOf(END_A, indexOfTitle);
						String title = html.substring(indexOfTitle + a.getUrl().length() + 2, indexOfTitleClose);
						a.setName(title);
					}


					//read description
					int indexOfDesc = html.indexOf(DESC_START_TAG, indexOfAlbumLink);
					if(indexOfDesc != -1)
					{
						// The description is the text between the description div's opening tag
						// and the next </div>.
						int indexOfDescClose = html.indexOf(DIV_CLOSE_TAG, indexOfDesc);
						String desc = html.substring(indexOfDesc + DESC_START_TAG.length(), indexOfDescClose);
						a.setDescription(desc);
					}
					
					//get total and date
					int indexOfMeta = html.indexOf(META_SPAN_START_TAG, indexOfAlbumLink );
					if(indexOfMeta != -1)
					{
						int closeOfMeta = html.indexOf("</span>", indexOfMeta);
						Log.d(TAG, "indexOfMeta = " + indexOfMeta + ", closeOfMeta" + closeOfMeta);
						if(closeOfMeta != -1)
						{
							// Total is the run of leading digits, so "42 photos" gives 42. If meta
							// does not start with a digit, the total is left as it is.
							String meta = html.substring(indexOfMeta + META_SPAN_START_TAG.length(), closeOfMeta).trim();
							String total = "";
							for(int i=0; i < meta.length(); i++)
							{
								if(Character.isDigit(meta.charAt(i)))
								{
									total += Character.toString(meta.charAt(i));
								}
								else
								{
									break;
								}
							}
							if(total.length() > 0)
							{
								a.setTotal(Integer.parseInt(total));
							}
							
							//parse 2010-02-28
							Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
							Matcher m = pattern.matcher(meta);
							while(m.find())
							{
								a.setDate(m.group());
							}							
						}
					}
				}
				
				Log.d("TAG", a.toString());
			
				if(a.getUrl() != null && a.getThumbnil() != null)
				{
					boolean existing = false;
					for(Album aExisting : albums)
					{
						if(aExisting.getUrl().trim().equalsIgnoreCase(a.getUrl()))
						{
							existing = true;
							break;
						}
					}

					if(!existing)
					{
						albums.add(a);
					}				
				}
			}
			
			// The next search begins past the current list marker, and the loop ends when no
			// further album list block remains.
			startIndex = html.indexOf("<div class=\"albumlst\">", startIndex + ALBUM_START.length());			
		}
		return albums;				
	}

	
	/**
	 * Fetches one page of an album at start offset page * 18, so page 2 asks for ?start=36. It
	 * parses up to 18 photos tagged with albumId and indexed from page * 18.
	 */
	public static List<Foto> getFotosForAlbum(String url, int page, int albumId) throws ParseException {
		List<Foto> fotoList = new ArrayList<Foto>();
		int startFotoIndex = 0;

		
		// construct url
		String targetURL = url + "?start=" + page * FOTO_ON_PAGE;
		String html = getPage(targetURL);


		fotoList.addAll(parseFotos(html, startFotoIndex, page, FOTO_ON_PAGE, albumId));
		startFotoIndex = fotoList.size();
		Log.d("getFotosForAlbum", "page is: " + page+ "size is: " + startFotoIndex);

		return fotoList;
	}

	/**
	 * Site album URLs may already carry a query, so the start offset is joined with & instead of ?
	 * when the URL contains '?'. With 30 photos per page, page 1 gives start=30.
	 */
	public static List<Foto> getFotosForSiteAlbum(String url, int currentPage) throws ParseException {
		List<Foto> fotoList = new ArrayList<Foto>();
		int startFotoIndex = 0;
		
		// construct url
		String targetURL = url + "?start=" + currentPage * FOTO_ON_SITE_ALBUM_PAGE;
		
		if(url.indexOf("?") != -1)
		{
			targetURL = url + "&start=" + currentPage * FOTO_ON_SITE_ALBUM_PAGE;
		}
		String html = getPage(targetURL);
		
		fotoList.addAll(parseSiteAlbumFotos(html, startFotoIndex, currentPage, FOTO_ON_SITE_ALBUM_PAGE));
		startFotoIndex = fotoList.size();


		return fotoList;	
	}

	/**
	 * Builds the URL the same way as getFotosForSiteAlbum, but parses the page as photo_wrap
	 * blocks through parseFotos with album id 0.
	 */
	public static List<Foto> getFotosForMiniSiteAlbum(String url, int currentPage) throws ParseException {
		List<Foto> fotoList = new ArrayList<Foto>();
		int startFotoIndex = 0;
		
		// construct url
		String targetURL = url + "?start=" + currentPage * FOTO_ON_SITE_ALBUM_PAGE;
		
		if(url.indexOf("?") != -1)
		{
			targetURL = url + "&start=" + currentPage * FOTO_ON_SITE_ALBUM_PAGE;
		}
		String html = getPage(targetURL);
		
		fotoList.addAll(parseFotos(html, startFotoIndex, currentPage, FOTO_ON_SITE_ALBUM_PAGE, 0));
		startFotoIndex = fotoList.size();


		return fotoList;	
	}
	
	/**
	 * Photos per album page, albums per album list page and photos per site album page; they turn
	 * a page number into the start offset and into each photo's base index.
	 */
	static final int FOTO_ON_PAGE = 18;
	static final int ALBUMS_ON_PAGE = 16;
	static final int FOTO_ON_SITE_ALBUM_PAGE = 30;
	private static final String SITE_PHOTO_TAG = "<div class=\"photo-item\">";

	/**
	 * Unlike parseFotos, this reads every photo-item block on the page with no size limit and no
	 * duplicate check; size only sets the index base count + page * size.
	 */
	static List<Foto> parseSiteAlbumFotos(String html, int count, int page, int size)
	{
		Log.d(TAG, "current page is: " + page + " size in page is: " + size);

		List<Foto> fotos = new ArrayList<Foto>();
		try{
			int currentFoto = html.indexOf(SITE_PHOTO_TAG);
			while(currentFoto != -1)
			{
					//<a href="{photo link}" title="{description}" >
					int indexAStart = html.indexOf(A_START_TAG, currentFoto);
					if(indexAStart != -1)
					{
						Foto f = new Foto();
						
						int indexHref = indexAStart;
						int indexQuote = html.indexOf(QUOTE, indexHref + A_START_TAG.length() + 3);
						String link = html.substring(indexHref + A_START_TAG.length(),indexQuote);
						f.setLink(link);

						int indexTagClose = html.indexOf(">", indexAStart);
						
						int indexTitleAttr = html.indexOf(FOTO_TITLE_ATTR, indexAStart);
						if(indexTitleAttr != -1 && indexTitleAttr < indexTagClose)
						{
							int indexDescEnd = html.indexOf(TAG_CLOSE, indexTitleAttr);
							String desc = html.substring(indexTitleAttr + FOTO_TITLE_ATTR.length(), indexDescEnd);
							f.setDescription(desc);
						}
		
						//<img src="{thumbnail url}" alt="{description}" />
						int indexImgSrc = html.indexOf(IMG_TAG_START, indexAStart);
						if(indexImgSrc != -1)
						{
							int indexSrcStart = indexImgSrc + IMG_TAG_START.length();
							final int indexSrcEnd = html.indexOf(QUOTE, indexImgSrc + IMG_TAG_START.length() + 3);
							String thumbnail = html.substring(indexSrcStart,indexSrcEnd);
							f.setThumbnil(thumbnail);
						}
						
						f.setIndex(count + page * size);
						count++;
						
						fotos.add(f);						
					}
				// The next search starts right after the current marker.
				currentFoto = html.indexOf(SITE_PHOTO_TAG, currentFoto + SITE_PHOTO_TAG.length());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fotos;
	}


}
