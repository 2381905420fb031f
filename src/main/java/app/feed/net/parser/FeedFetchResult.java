package app.feed.net.parser;

import com.appyet.data.Feed;

/**
 * What a fetch of a feed gave: Success with the feed and its items, Failed, or NoChange (the server
 * has nothing new since the last fetch).
 */
public class FeedFetchResult
{
	public enum Status
	{
		Success, Failed, NoChange
	}

	public Status status;
	public Feed feed;

	public FeedFetchResult(Status status, Feed feed)
	{
		this.status = status;
		this.feed = feed;
	}

	public Status getStatus()
	{
		return status;
	}

	public Feed getFeed()
	{
		return feed;
	}
}
