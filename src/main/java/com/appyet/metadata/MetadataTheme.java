/*
 * Theme values from the metadata: toolbar color, and dark or light.
 */
package com.appyet.metadata;

public class MetadataTheme {
    /**
     * "#RRGGBB".
     */
    public String ActionBarBgColor;
    public boolean IsDarkTheme;
}
