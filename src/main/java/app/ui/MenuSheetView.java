/*
 * Builds a vertical list of text rows from a menu resource, optionally headed by a title row that
 * has no click handler, for display inside a bottom sheet. Each row tap hands the matching
 * MenuItem to the listener given at construction. Text is white for dark themes and black
 * otherwise.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import app.common.ScreenUtils;

/**
 * A menu shown as a list of tappable rows, for a bottom sheet.
 */
public class MenuSheetView extends LinearLayout {
    public enum MenuType {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean isDarkTheme) {
        super(context);
        this.listener = listener;
        this.textColor = isDarkTheme ? Color.WHITE : Color.BLACK;
        setOrientation(VERTICAL);
        if (title != null) {
            addView(row(title));
        }
    }

    /**
     * Adds a row for each visible item of the menu resource whose id is not skipped.
     */
    public void inflateMenu(int menuRes, List<Integer> skippedIds) {
        // The PopupMenu is never shown; it serves only to inflate the resource into a Menu.
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // skippedIds must not be null; hidden items and items with listed ids get no row.
            if (item.isVisible() && !skippedIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        // Sixteen dp of padding on every side gives each row its touch area.
        int padding = ScreenUtils.dpToPx(getContext(), 16f);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(textColor);
        row.setText(text);
        return row;
    }
}
