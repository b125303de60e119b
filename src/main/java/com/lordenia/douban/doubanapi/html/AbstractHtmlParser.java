/*
 * Fetches a page over HTTP as one string and cuts photo entries out of it by plain substring
 * search on fixed tag text. getPage is the shared fetch step that subclasses call first.
 * parseFotos then walks the returned HTML from one photo block marker to the next, reading the
 * link, the optional title and the thumbnail from the tags that follow. The tag constants are the
 * markers both this class and its subclasses search for, so a change in page markup means changing
 * them here.
 */
package com.lordenia.douban.doubanapi.html;

import android.util.Log;

import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Foto;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class AbstractHtmlParser {

	/**
	 * Marker strings searched for in the page text; each must match the markup character for
	 * character, including quotes and attribute order.
	 */
	static final String FOTO_TAG = "<div class=\"photo_wrap\">";
	static final String DESC_START_TAG = "<div class=\"albumlst_descri\">";
	static final String META_SPAN_START_TAG = "<span class=\"pl\">";
	static final String A_START_TAG = "<a href=\"";
	static final String END_A = "</a>";
	static final String HREF = "href=\"";
	static final String SRC = "src=\"";
	static final String IMG_TAG_START = "<img src=\"";
	static final String QUOTE = "\"";
	static final String ALBUM_START = "<a class=\"album_photo\"";
	static final String IMG_CLASS_ALBUM_SRC = "<img class=\"album\" src=\"";
	static final String DIV_CLOSE_TAG = "</div>";
	static final String FOTO_TITLE_ATTR = "title=\"";
	static final String TAG_CLOSE = "\">";

	
	private static final String TAG = AbstractHtmlParser.class.getSimpleName();
	
	/**
	 * Any exception from the request, the read or the decode is wrapped in a ParseException that
	 * names the URL, so callers see one checked exception type. A new DefaultHttpClient is built
	 * for each call.
	 */
	public static String getPage(String url) throws ParseException
	{
		try {			
			Log.d(TAG, "Retrieving the url " + url);
			HttpGet httpRequest = new HttpGet(url);

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpRequest);

			HttpEntity entity = response.getEntity();

			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

			InputStream inputStream = null;

			try {

				inputStream = bufHttpEntity.getContent();
				BufferedInputStream bis = new BufferedInputStream(inputStream);

				// Bytes are gathered in 4096-byte chunks until read returns -1 at the end of the
				// stream.
				byte [] buffer = new byte[4096];
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				int read;
				
				while( (read = bis.read(buffer)) != -1)
				{
					content.write(buffer, 0, read);
				}
				
				// The whole body is decoded at once, in the page's charset (UTF-8 when it names
				// none), so no character is split between two reads.
				String charset = EntityUtils.getContentCharSet(entity);
				return new String(content.toByteArray(), charset == null ? "UTF-8" : charset).trim();
			} finally {
				if (inputStream != null)
					inputStream.close();
				// Consuming the entity here releases its content even when reading fails part way.
				entity.consumeContent();
			}

		} catch (Exception e) {
			throw new ParseException("Fail to get page of " + url, e);
		}
	}
	
	
	/**
	 * Collects at most size photos, starting at the first photo_wrap block. Each photo's index is
	 * count + page * size, with count rising by one per parsed block, so page 2 with size 18 and
	 * count 0 gives indexes 36, 37 and so on. Any exception stops parsing, and the photos read so
	 * far are returned.
	 */
	static List<Foto> parseFotos(String html, int count, int page, int size, int albumId)
	{
		List<Foto> fotos = new ArrayList<Foto>();
		try{
			int currentFoto = html.indexOf(FOTO_TAG);
			while(currentFoto != -1 && fotos.size() < size)
			{
					//<a href="{photo link}" title="{description}" >
					int indexAStart = html.indexOf(A_START_TAG, currentFoto);
					if(indexAStart != -1)
					{
						Foto f = new Foto();
						
						int indexHref = indexAStart;
						// The search for the closing quote starts three characters into the link
						// value, and the link is the text between href=" and that quote.
						int indexQuote = html.indexOf(QUOTE, indexHref + A_START_TAG.length() + 3);
						String link = html.substring(indexHref + A_START_TAG.length(),indexQuote);
						f.setLink(link);

						int indexTagClose = html.indexOf(">", indexAStart);
						
						int indexTitleAttr = html.indexOf(FOTO_TITLE_ATTR, indexAStart);
						// Only a title attribute inside the same opening a tag counts; one found
						// after its '>' belongs to later markup and is ignored.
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
						f.setAlbumId(albumId);
						boolean existing = false;
						for(Foto fExisting : fotos)
						{
							// A photo is dropped only when an earlier one in this list has the
							// same id and that id is not 0. Because count has already advanced,
							// the next kept photo's index skips that slot.
							if(fExisting.getId() == f.getId() && f.getId() != 0)
							{
								existing = true;
								break;
							}
						}
						
						if(!existing)
						{
							fotos.add(f);
						}
					}
				// The next search starts 20 characters past the end of the current marker.
				currentFoto = html.indexOf(FOTO_TAG, currentFoto + FOTO_TAG.length() + 20);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fotos;
	}
}
