/*
 * Holds the two title colours, as colour ints, that FeedItemAdapter picks between by an item's
 * read flag.
 */
package app.articles.adapter;

/**
 * The title colours of unread and read rows.
 */
public class AdapterConfig {
    public final int unreadTitleColor;
    public final int readTitleColor;

    public AdapterConfig(int unreadTitleColor, int readTitleColor) {
        this.unreadTitleColor = unreadTitleColor;
        this.readTitleColor = readTitleColor;
    }
}
