/*
 * Reads online events and their photos from event pages. getOnlineEvents fetches a list page and
 * turns each online event block into an Event holding a new Album, with the event image as its
 * thumbnail. retrieveOnlineEventInfo then fetches that event's own page and fills in the album id,
 * URL and photo total on that same Album object, so it depends on the album already having been
 * set. getFotosForOnlineEvent fetches pages of photos through the inherited parseFotos.
 */
package com.lordenia.douban.doubanapi.html;

import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.EventType;
import com.lordenia.douban.model.Foto;

import java.util.ArrayList;
import java.util.List;

public class EventHtmlParser extends AbstractHtmlParser {

	static final String ONLINE_EVENT_START_TAG = "<div class=\"nof online_nof\">";

	/**
	 * An event block whose fields fail to parse is dropped and the loop goes on with the rest;
	 * other failures are wrapped in a ParseException. An event whose URL is already in the list,
	 * ignoring case, is not added again.
	 */
	public static List<Event> getOnlineEvents(String url) throws ParseException
	{
		List<Event> events = new ArrayList<Event>();
		String html = getPage(url);
		
		try{
			int currentOnlineEventStart = html.indexOf(ONLINE_EVENT_START_TAG);
			while(currentOnlineEventStart != -1)
			{
				//<a href="http://www.douban.com/event/7629744/">
				int indexEventLink = html.indexOf(A_START_TAG, currentOnlineEventStart);
				if(indexEventLink != -1)
				{
					try{
						Event e = new Event();
						e.setType(EventType.ONLINE);
						// The event URL runs from href=" to the next '">'.
						e.setUrl(html.substring(indexEventLink + A_START_TAG.length(), html.indexOf(TAG_CLOSE, indexEventLink)));
						
						Album a = new Album();
						e.setAlbum(a);
						
						//<img src="http://img3.douban.com/view/event/large/public/a50c0e9d8608c17.jpg" />
						int indexOfImageTag = html.indexOf(IMG_TAG_START, indexEventLink);
						if(indexOfImageTag != -1)
						{
							String imgSrc = html.substring(indexOfImageTag + IMG_TAG_START.length(), html.indexOf(QUOTE, indexOfImageTag + IMG_TAG_START.length() + 3));
							a.setThumbnil(imgSrc);
							
							//<a href="http://www.douban.com/event/7629744/">Must-See Animation Masterpieces<img
							int indexOfTitle = html.indexOf("<a href=\"" + e.getUrl(), indexOfImageTag);
							if(indexOfTitle != -1)
							{
								int indexOfTitleClose = html.indexOf(END_A, indexOfTitle);
								String title = html.substring(indexOfTitle + ("<a href=\"" + e.getUrl()).length() + 2, indexOfTitleClose);
								e.setName(title);
							}

						}
						
						boolean existing = false;
						for(Event eExisting : events)
						{
							if(eExisting.getUrl().equalsIgnoreCase(e.getUrl()))
							{
								existing = true;
							}
						}
						
						if(!existing)
						{
							events.add(e);
						}				
					}
					catch(Exception e)
					{
						// skip the malformed event and continue with the next one
					}
					finally
					{
						// Running in finally, this moves past the current link even when the block
						// failed, so the loop keeps advancing; the search starts 20 characters
						// after the link.
						currentOnlineEventStart = html.indexOf(ONLINE_EVENT_START_TAG, indexEventLink + 20);					
					}
				}
				else
				{
					// No link follows, so no later event block can have one either.
					break;
				}
			}
		}
		catch(Exception e)
		{
			throw new ParseException("Fail to parse user online event.", e);
		}
		return events;
	}
	
	/**
	 * The album link is found as the event URL followed by album/, so the event URL must match the
	 * page's links exactly, trailing slash included. The album id is the text up to the next
	 * '/">', and a non-numeric id makes parseInt throw a NumberFormatException.
	 */
	public static Event retrieveOnlineEventInfo(Event event) throws ParseException
	{
		
		//http://www.douban.com/event/8231326/
		
		String html = getPage(event.getUrl());
		
		//Album: <a href="http://www.douban.com/event/8231326/album/6701241/">121(8)</a>
		int indexOfAlbum =	html.indexOf(event.getUrl() + "album/"); 
				
		if(indexOfAlbum != -1)
		{
			Album a = event.getAlbum();
			int indexOfAlbumIdEnd = html.indexOf("/\">", indexOfAlbum);
			String albumId = html.substring(indexOfAlbum + ((event.getUrl() + "album/").length()), indexOfAlbumIdEnd);
			a.setId(Integer.parseInt(albumId));
			a.setUrl(event.getUrl() + "album/" + albumId + "/");
						
			int indexOfAlbumClose = html.indexOf(END_A, indexOfAlbumIdEnd);
			// The +3 skips '/">'. The digits after the last '(' are the count, so "121(8)" gives 8.
			String total = html.substring(indexOfAlbumIdEnd + 3, indexOfAlbumClose);
			total = total.substring(total.lastIndexOf('(') + 1);
			String totalNumber = "";
			// Non-digits are skipped rather than ending the scan, so the ')' after the count is
			// dropped.
			for(int i=0; i < total.length(); i++)
			{
				if(Character.isDigit(total.charAt(i)))
				{
					totalNumber += Character.toString(total.charAt(i));
				}
			}
			if(totalNumber.length()>0)
			{
				a.setTotal(Integer.parseInt(totalNumber));									
			}
			
			//read thumbnail
			// <span class="fil"><a href="http://www.douban.com/event/8231326/photo/266412207/"><img src="http://img3.douban.com/view/event_photo/thumb/public/p266412207.jpg" />
			int indexOfFirstPic = html.indexOf("class=\"fil\"");
			// The first picture replaces the thumbnail only when the album already has one, as
			// getOnlineEvents sets when it finds an event image.
			if(indexOfFirstPic != -1 && a.getThumbnil() != null)
			{
				int indexImgSrc = html.indexOf(IMG_TAG_START, indexOfFirstPic);
				if(indexImgSrc != -1)
				{
					int indexSrcStart = indexImgSrc + IMG_TAG_START.length();
					final int indexSrcEnd = html.indexOf(QUOTE, indexImgSrc + IMG_TAG_START.length() + 3);
					String thumbnail = html.substring(indexSrcStart,indexSrcEnd);
					a.setThumbnil(thumbnail);							
				}	
			}
			event.setAlbum(a);
		}
		return event;
	}

	/**
	 * Online event photos are paged 30 at a time, so page 1 requests ?start=30 and indexes its
	 * photos from 30.
	 */
	public static List<Foto> getFotosForOnlineEvent(String url, int page, int albumId) throws Exception {
		List<Foto> fotoList = new ArrayList<Foto>();
		int startFotoIndex = 0;

		
		// construct url
		String targetURL = url + "?start=" + page * 30;
		String html = getPage(targetURL);


		fotoList.addAll(parseFotos(html, startFotoIndex, page, 30, albumId));
		startFotoIndex = fotoList.size();

		return fotoList;
	}
	
}
