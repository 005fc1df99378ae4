/*
 * Reads Atom documents: the root must be a feed element, and each entry element becomes one item.
 */
package app.feed.parser;

import android.content.Context;

/**
 * Atom: the entries of a feed.
 */
public class AtomParser extends FeedParser {
    public AtomParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "feed";
    }

    @Override
    protected String itemTag() {
        return "entry";
    }
}
