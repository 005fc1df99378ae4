/*
 * Reads RSS 2.0 documents rooted at rss; each item element inside, however deeply nested, becomes
 * one item.
 */
package app.feed.parser;

import android.content.Context;

/**
 * RSS 2.0: items of the channel under rss.
 */
public class RssParser extends FeedParser {
    public RssParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "rss";
    }

    @Override
    protected String itemTag() {
        return "item";
    }
}
