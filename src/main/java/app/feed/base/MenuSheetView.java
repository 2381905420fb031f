/*
 * Builds the sheet as a vertical stack of plain TextViews. The constructor adds an optional title
 * row, and inflateMenu then appends one row per shown item; each row's click passes its MenuItem
 * to the listener. A second inflateMenu call adds another set of rows and replaces menu.
 */
package app.feed.base;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.phone.shop.app.R;

import java.util.List;

import app.util.DisplayUtils;

/**
 * A bottom-sheet menu: inflates a menu resource into one row per visible item, leaving out the
 * given ids, and reports the tapped item.
 */
public class MenuSheetView extends LinearLayout
{
	public enum MenuType
	{
		LIST
	}

	public interface OnMenuItemClickListener
	{
		boolean onMenuItemClick(MenuItem item);
	}

	public final MenuType menuType;
	public final OnMenuItemClickListener listener;
	public final boolean dark;
	public Menu menu;

	public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark)
	{
		super(context);
		this.menuType = menuType;
		this.listener = listener;
		this.dark = dark;
		setOrientation(VERTICAL);
		if (title != null)
		{
			addView(row(title));
		}
	}

	public void inflateMenu(int menuRes, List<Integer> hideIds)
	{
		// The PopupMenu is only a way to obtain an empty Menu to inflate into; it is never shown.
		menu = new PopupMenu(getContext(), this).getMenu();
		new MenuInflater(getContext()).inflate(menuRes, menu);
		for (int i = 0; i < menu.size(); i++)
		{
			final MenuItem item = menu.getItem(i);
			// Items invisible in the resource, and ids in hideIds, get no row; hideIds is
			// dereferenced, so it must not be null.
			if (!item.isVisible() || hideIds.contains(item.getItemId()))
			{
				continue;
			}
			TextView row = row(item.getTitle());
			// The row takes the item's id, so an item's row can be found with findViewById.
			row.setId(item.getItemId());
			// The listener's boolean result is not used here.
			row.setOnClickListener(v -> listener.onMenuItemClick(item));
			addView(row);
		}
	}

	private TextView row(CharSequence text)
	{
		TextView row = new TextView(getContext());
		// 16dp on every side; the title row shares this style and text colour.
		int padding = DisplayUtils.dpToPx(getContext(), 16);
		row.setPadding(padding, padding, padding, padding);
		row.setText(text);
		row.setTextColor(ContextCompat.getColor(getContext(), dark ? R.color.main_text_dark : R.color.main_text_light));
		return row;
	}
}
