package app.feed.base;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet dialog that holds an item's long-press menu (a MenuSheetView).
 */
public class FeedItemMenuDialog extends BottomSheetDialog
{
	public FeedItemMenuDialog(Context context, int theme)
	{
		super(context, theme);
	}
}
