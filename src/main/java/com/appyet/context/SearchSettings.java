/*
 * Reads the search style from the loaded metadata, so the metadata must have been parsed before
 * this is called.
 */
package com.appyet.context;

public class SearchSettings {
    private final ApplicationContext context;

    public SearchSettings(ApplicationContext context) {
        this.context = context;
    }

    /**
     * 1 shows search as a menu icon, 2 as a bar in the toolbar.
     */
    public int getSearchStyle() {
        return context.metadata.MetadataSetting.SearchStyle;
    }
}
