/*
 * Maps Atom elements onto FeedItem fields for FeedFetcher's loop, which calls readField for the
 * entry start tag and for each start tag inside the entry. Names are matched without their
 * namespace prefix, so an element with the same local name from another namespace is read as well.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an Atom feed: entry title, alternate link, summary or content, published (or updated), id,
 * author name and the enclosure link.
 */
public class AtomFetcher extends FeedFetcher
{
	public AtomFetcher(Context context)
	{
		super(context);
	}

	@Override
	public String rootTag()
	{
		return "feed";
	}

	@Override
	public String itemTag()
	{
		return "entry";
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
			// rel enclosure gives the media attachment, and no rel or rel alternate gives the
			// item's page; any other rel value, such as self, is ignored.
			String rel = parser.getAttributeValue(null, "rel");
			if ("enclosure".equals(rel))
			{
				item.setEnclosureLink(parser.getAttributeValue(null, "href"));
				item.setEnclosureType(parser.getAttributeValue(null, "type"));
				// parseLong gives null for a missing or non-numeric length.
				item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
			}
			else if (rel == null || "alternate".equals(rel))
			{
				item.setLink(parser.getAttributeValue(null, "href"));
			}
			break;
		case "summary":
			// content wins in either order: summary is taken only while no description is set,
			// whereas content always replaces it.
			if (item.getDescription() == null)
				item.setDescription(parser.nextText());
			break;
		case "content":
			item.setDescription(parser.nextText());
			break;
		case "published":
			item.setPubDate(parseDate(parser.nextText()));
			break;
		case "updated":
			// updated is used only when no date has been read yet; a later published still
			// overwrites it.
			if (item.getPubDate() == null)
				item.setPubDate(parseDate(parser.nextText()));
			break;
		case "id":
			item.setGuid(parser.nextText());
			break;
		// Any name inside the entry sets the author, so with several the last one read is kept.
		case "name":
			item.setAuthor(parser.nextText());
			break;
		default:
			break;
		}
	}
}
