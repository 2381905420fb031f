package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the app's "items changed" broadcast (appContext.downloadAction) on to a RefreshListener.
 */
public class DownloadReceiver extends BroadcastReceiver
{
	public final RefreshListener listener;

	public DownloadReceiver(RefreshListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		listener.onReceive(intent);
	}
}
