/*
 * Tints a menu item's icon with a colour resource and leaves items without an icon untouched.
 */
package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTint {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so the tint does not spread to other drawables
            // from the same resource; wrapping lets DrawableCompat apply it.
            Drawable wrapped = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
            item.setIcon(wrapped);
        }
    }
}
