package app.feed.common;

/**
 * The kinds of item list the article list shows, and the screen ids it reports.
 */
public class FeedViewTypes
{
	public enum ListType
	{
		All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
	}

	public enum ScreenId
	{
		FeedArticleView
	}
}
