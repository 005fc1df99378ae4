/*
 * Reads RSS 1.0 documents rooted at rdf:RDF; each item element becomes one item, and prefixed
 * names are matched as written.
 */
package app.feed.parser;

import android.content.Context;

/**
 * RDF 1.0 (RSS 1.0): the items under rdf:RDF.
 */
public class RdfParser extends FeedParser {
    public RdfParser(Context context) {
        super(context);
    }

    @Override
    protected String rootTag() {
        return "rdf:RDF";
    }

    @Override
    protected String itemTag() {
        return "item";
    }
}
