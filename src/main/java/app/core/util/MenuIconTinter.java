/*
 * Recolours one menu item's icon in place; an item without an icon is left unchanged.
 */
package app.core.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // mutate() comes first so that the tint stays on this item's drawable and does not reach
        // other users of the same icon resource. SRC_IN keeps the icon's shape but replaces its
        // colours.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}
