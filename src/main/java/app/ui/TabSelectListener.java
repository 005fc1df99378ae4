/*
 * Called on a child list when its tab is tapped again while already selected.
 */
package app.ui;

public interface TabSelectListener {
    void onTabSelected();
}
