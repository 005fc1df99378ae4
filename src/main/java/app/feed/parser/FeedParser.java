/*
 * Downloads a feed over HTTP and turns it into a Feed holding its items, wrapped in a ParseResult.
 * Subclasses supply only the expected root element name and the item element name. parse checks
 * the root, then walks the document, starting a new item at each item start tag, filling it from
 * child elements through readField and keeping it at the matching end tag. Any exception, from the
 * network or from the XML, ends in a Failed result with no feed.
 */
package app.feed.parser;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed over HTTP and reads its items. Each format names its root and item elements;
 * the fields of an item are read alike for all three.
 */
public abstract class FeedParser {
    /**
     * Tried in order; the first pattern that consumes the whole text wins.
     */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedParser(Context context) {
        this.context = context;
    }

    protected abstract String rootTag();

    protected abstract String itemTag();

    public ParseResult parse(Feed feed) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Element names keep their prefixes, as in rdf:RDF and dc:date.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(in, null);
                // nextTag skips the prolog and whitespace to the first element; any other root
                // name means the document is not in this parser's format.
                if (parser.nextTag() != XmlPullParser.START_TAG || !rootTag().equals(parser.getName())) {
                    return new ParseResult(ParseResult.Status.Failed, null);
                }
                List<FeedItem> items = new ArrayList<>();
                FeedItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Fields are read only inside an item, so titles and links at channel or
                        // feed level are skipped.
                        if (itemTag().equals(parser.getName())) {
                            item = new FeedItem();
                        } else if (item != null) {
                            // readField may consume the field's text, leaving the parser on the
                            // field's end tag, so the loop's next call moves past the whole field.
                            readField(parser, item);
                        }
                    } else if (event == XmlPullParser.END_TAG && item != null && itemTag().equals(parser.getName())) {
                        items.add(item);
                        item = null;
                    }
                }
                // The returned Feed is new and carries only the link and the items.
                Feed result = new Feed();
                result.setLink(feed.getLink());
                result.setFeedItems(items);
                return new ParseResult(ParseResult.Status.Success, result);
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            return new ParseResult(ParseResult.Status.Failed, null);
        }
    }

    private static void readField(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        switch (name) {
            case "title":
                item.setTitle(parser.nextText().trim());
                break;
            case "link":
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                // A link without href carries the address as its text, as in RSS. With href, as in
                // Atom, rel decides: enclosure sets the media link, no rel or alternate sets the
                // page link, and other rel values are ignored.
                if (href == null) {
                    item.setLink(parser.nextText().trim());
                } else if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(href);
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(href);
                }
                break;
            case "enclosure":
                // An enclosure without a url attribute sets the enclosure link to null.
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                break;
            case "description":
            case "summary":
            case "content":
            case "content:encoded":
                String text = parser.nextText();
                // The fuller content wins over a short description.
                if (item.getDescription() == null || text.length() > item.getDescription().length()) {
                    item.setDescription(text);
                }
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "dc:date":
                // The first date element found wins, so a later updated does not replace an
                // earlier published.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(parser.nextText()));
                }
                break;
            case "itunes:duration":
                item.setEnclosureDuration(parseDuration(parser.nextText()));
                break;
            default:
                break;
        }
    }

    /**
     * Reads RFC 822 dates of RSS and ISO 8601 dates of Atom and RDF; null when none fits.
     */
    public static Date parseDate(String text) {
        // A trailing Z is rewritten as an explicit +00:00 offset before any pattern is tried.
        String value = text.trim().replaceAll("Z$", "+00:00");
        for (String format : DATE_FORMATS) {
            // A fresh position and formatter are used per pattern; the index check rejects a
            // pattern that parsed only a leading part, such as yyyy-MM-dd matching the start of a
            // full timestamp.
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Seconds from "h:mm:ss", "m:ss" or "s"; null when it is none of those.
     */
    public static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                // For "1:02:03" the loop gives 1, then 62, then 3723 seconds; an empty or
                // non-numeric part throws, and null is returned.
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            return seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
