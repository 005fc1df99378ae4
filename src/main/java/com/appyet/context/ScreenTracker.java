/*
 * Holds the most recently set screen name; null until first set.
 */
package com.appyet.context;

import app.core.Types.ScreenName;

public class ScreenTracker {
    public ScreenName currentScreen;

    public void setCurrentScreen(ScreenName screen) {
        currentScreen = screen;
    }
}
