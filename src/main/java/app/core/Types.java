/*
 * Enumerations of display types and screen names used across the app.
 */
package app.core;

public class Types {
    public enum DisplayType {
        Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
    }

    public enum ScreenName {
        FeedArticleView
    }
}
