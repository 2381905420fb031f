/*
 * Maps RSS 2.0 elements onto FeedItem fields by local name, so content:encoded, dc:creator and
 * itunes:duration arrive as encoded, creator and duration.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an RSS 2.0 feed: item title, link, description (or content:encoded), pubDate, guid, author
 * (or dc:creator), enclosure and itunes:duration.
 */
public class RssFetcher extends FeedFetcher
{
	public RssFetcher(Context context)
	{
		super(context);
	}

	@Override
	public String rootTag()
	{
		return "rss";
	}

	@Override
	public String itemTag()
	{
		return "item";
	}

	@Override
	public void readField(XmlPullParser parser, FeedItem item) throws Exception
	{
		switch (parser.getName())
		{
		case "title":
			item.setTitle(parser.nextText());
			break;
		case "link":
			item.setLink(parser.nextText());
			break;
		case "description":
			// content:encoded wins in either order: description is taken only while nothing is
			// set, and encoded always replaces it.
			if (item.getDescription() == null)
				item.setDescription(parser.nextText());
			break;
		case "encoded":
			item.setDescription(parser.nextText());
			break;
		case "pubDate":
			item.setPubDate(parseDate(parser.nextText()));
			break;
		case "guid":
			item.setGuid(parser.nextText());
			break;
		case "author":
		// author and dc:creator share one field; whichever comes last is kept.
		case "creator":
			item.setAuthor(parser.nextText());
			break;
		case "enclosure":
			// enclosure carries its data in attributes, so no text is read; a missing or
			// non-numeric length gives null.
			item.setEnclosureLink(parser.getAttributeValue(null, "url"));
			item.setEnclosureType(parser.getAttributeValue(null, "type"));
			item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
			break;
		case "duration":
			// Example: "1:02:05" gives 1, then 1×60+2 = 62, then 62×60+5 = 3725 seconds;
			// unreadable text gives null.
			item.setEnclosureDuration(parseDuration(parser.nextText()));
			break;
		default:
			break;
		}
	}
}
