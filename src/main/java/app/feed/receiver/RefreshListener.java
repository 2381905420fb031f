package app.feed.receiver;

import android.content.Intent;

/**
 * Told when the app broadcasts that stored items changed (a sync or a download finished).
 */
public interface RefreshListener
{
	void onReceive(Intent intent);
}
