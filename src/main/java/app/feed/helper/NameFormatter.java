package app.feed.helper;

import android.content.Context;
import android.text.TextUtils;

import com.phone.shop.app.R;

/**
 * Makes a module or feed name fit a title: blanks and line breaks collapsed to single spaces, the
 * app's name when nothing is left.
 */
public class NameFormatter
{
	public static String format(Context context, String name)
	{
		String title = name == null ? "" : name.replaceAll("\\s+", " ").trim();
		return TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
	}
}
