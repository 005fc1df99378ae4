/*
 * Records each tracked screen by writing its name to the debug log.
 */
package com.appyet.context;

import app.util.Logger;

/**
 * Stand-in for the analytics service, which is not part of this project: it only logs.
 */
public class Analytics {
    public void trackScreen(String screen) {
        Logger.debug("screen: " + screen);
    }
}
