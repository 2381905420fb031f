package app.feed.net.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link over HTTP (asking only for changes when the feed has an entity tag) and reads
 * its items with the platform's pull parser. Subclasses name the document's root and item elements
 * and read an item's fields.
 */
public abstract class FeedFetcher
{
	public final Context context;

	public FeedFetcher(Context context)
	{
		this.context = context;
	}

	public abstract String rootTag();

	public abstract String itemTag();

	/** Reads the field that starts at the parser's current start tag into the item. */
	public abstract void readField(XmlPullParser parser, FeedItem item) throws Exception;

	public FeedFetchResult fetch(Feed feed)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("User-Agent", context.getPackageName());
			if (feed.getETag() != null)
			{
				connection.setRequestProperty("If-None-Match", feed.getETag());
			}
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				return new FeedFetchResult(FeedFetchResult.Status.NoChange, feed);
			}
			if (code != HttpURLConnection.HTTP_OK)
			{
				ErrorLogger.debug("Feed " + feed.getLink() + " answered " + code);
				return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
			}
			try (InputStream in = connection.getInputStream())
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				parser.nextTag();
				if (!rootTag().equals(parser.getName()))
				{
					return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
				}
				List<FeedItem> items = new ArrayList<>();
				FeedItem item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					if (event == XmlPullParser.START_TAG && itemTag().equals(parser.getName()))
					{
						item = new FeedItem();
						readField(parser, item);
						items.add(item);
					}
					else if (event == XmlPullParser.START_TAG && item != null)
					{
						readField(parser, item);
					}
					else if (event == XmlPullParser.END_TAG && itemTag().equals(parser.getName()))
					{
						item = null;
					}
				}
				feed.setETag(connection.getHeaderField("ETag"));
				feed.setFeedItems(items);
				return new FeedFetchResult(FeedFetchResult.Status.Success, feed);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
			return new FeedFetchResult(FeedFetchResult.Status.Failed, feed);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/** An RFC 822 date (RSS) or an ISO 8601 one (Atom, Dublin Core) in milliseconds, or null. */
	public static Long parseDate(String text)
	{
		try
		{
			if (text.trim().matches("\\d{4}-.*"))
			{
				String iso = text.trim().replaceAll("\\.\\d+", "").replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(iso).getTime();
			}
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text.trim()).getTime();
		}
		catch (Exception ex)
		{
			ErrorLogger.debug("Unreadable date: " + text);
			return null;
		}
	}

	/** Seconds of "ss", "mm:ss" or "hh:mm:ss", or null. */
	public static Integer parseDuration(String text)
	{
		try
		{
			int seconds = 0;
			for (String part : text.trim().split(":"))
			{
				seconds = seconds * 60 + Integer.parseInt(part);
			}
			return seconds;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** The number, or null when there is none. */
	public static Long parseLong(String text)
	{
		try
		{
			return Long.valueOf(text.trim());
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
