/*
 * Reads theme settings from the loaded metadata and styles snackbars to contrast with the theme:
 * black text on a light background for the dark theme, white text on a dark background otherwise.
 */
package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

public class ThemeManager {
    private final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return context.metadata.MetadataTheme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        snackbar.getView().setBackgroundColor(dark ? Color.rgb(0xEE, 0xEE, 0xEE) : Color.rgb(0x32, 0x32, 0x32));
        // Looks up the text view inside the Material snackbar layout by its library id.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(dark ? Color.BLACK : Color.WHITE);
    }
}
