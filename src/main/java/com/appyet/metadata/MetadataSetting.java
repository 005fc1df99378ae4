/*
 * App-wide switches from the metadata; ActionsTest flips IsAllowDelete and IsAllowHideRead at run
 * time to change which menu items show.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /**
     * 1 shows search as a menu icon, 2 as a bar in the toolbar.
     */
    public int SearchStyle;
    /**
     * Empty for the device's language.
     */
    public String Language;
}
