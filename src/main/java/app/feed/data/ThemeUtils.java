package app.feed.data;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import app.core.util.ColorUtils;

/**
 * Gives the activity's toolbar and content the colours of the app's theme; run at start and again
 * after a configuration change.
 */
public class ThemeUtils
{
	public static void apply(Activity activity)
	{
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		String barColor = appContext.themeManager.getTheme().ActionBarBgColor;
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		if (toolbar != null && ColorUtils.parseColor(barColor) != 0)
		{
			toolbar.setBackgroundColor(ColorUtils.parseColor(barColor));
			toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
			toolbar.setSubtitleTextColor(ColorUtils.getContrastColor(barColor));
		}
		activity.findViewById(R.id.main_coordinator_layout).setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
	}
}
