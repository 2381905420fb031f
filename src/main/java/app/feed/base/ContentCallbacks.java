package app.feed.base;

/**
 * What the activity asks of the fragment whose item is shown in the bottom sheet.
 */
public interface ContentCallbacks
{
	void onContentClosed();
}
