/*
 * Wraps the default SharedPreferences: HideRead and SortOrder are cached in fields at
 * construction, while the other keys are read on every call. Setters change the field at once and
 * write with apply, which persists in the background. reload must be called after these keys are
 * written elsewhere, or the cached values go stale.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class Preferences {
    private final SharedPreferences prefs;
    private boolean hideRead;
    private int sortOrder;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reload();
    }

    public void reload() {
        hideRead = prefs.getBoolean("HideRead", false);
        // Missing keys mean read items are shown and the sort order is 0.
        sortOrder = prefs.getInt("SortOrder", 0);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /**
     * An index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", false);
    }
}
