package app.feed.model;

import java.util.List;

/**
 * The JSON data of a FeedGroup module: the ids of the feeds it lists together.
 */
public class FeedGroupData
{
	public List<Long> feedIds;
}
