/*
 * Maps RSS 1.0 elements onto FeedItem fields by local name; with namespaces processed, dc:date and
 * dc:creator arrive as date and creator.
 */
package app.feed.net.parser;

import android.content.Context;

import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an RSS 1.0 (RDF) feed: item rdf:about, title, link, description, dc:date and dc:creator.
 */
public class RdfFetcher extends FeedFetcher
{
	public RdfFetcher(Context context)
	{
		super(context);
	}

	@Override
	public String rootTag()
	{
		// The local name of rdf:RDF, since names are compared without prefix.
		return "RDF";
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
		// The item start tag itself reaches readField, so the guid comes from its rdf:about
		// attribute, which is looked up by the RDF namespace URI.
		case "item":
			item.setGuid(parser.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about"));
			break;
		case "title":
			item.setTitle(parser.nextText());
			break;
		case "link":
			item.setLink(parser.nextText());
			break;
		case "description":
			item.setDescription(parser.nextText());
			break;
		case "date":
			item.setPubDate(parseDate(parser.nextText()));
			break;
		case "creator":
			item.setAuthor(parser.nextText());
			break;
		default:
			break;
		}
	}
}
