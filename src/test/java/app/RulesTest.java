/*
 * Tests the layers beneath the screen directly. These are FeedParser's date and duration parsing,
 * each parser against stub files from the loopback server, and the database list queries under
 * deletion, hide-read and sort order. insertPlaceholders on the news list is checked too. The
 * query test writes its own four items into the first stored feed. The placeholder test passes
 * blank pages to insertPlaceholders and reads back where nulls were inserted.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.articles.ArticleListFragment;
import app.feed.parser.AtomParser;
import app.feed.parser.FeedParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;

/**
 * The rules the lists rest on: feed formats and dates, the list queries' filters and order, and
 * where placeholders go.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private ApplicationContext app;

    @Before
    public void serve() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        TestSupport.serve(app);
    }

    @Test
    public void datesAndDurationsOfEachFormatAreRead() {
        // All four forms must give one instant: RFC 822 with a numeric zone or GMT, ISO 8601 in
        // UTC, and ISO 8601 with an offset, a fraction and surrounding spaces. In the last, 11:30
        // at +02:00 is 09:30 UTC, and .250 adds 250 ms. Mon and Sun parse alike, so the weekday
        // does not change the result.
        assertEquals(1765704600000L, FeedParser.parseDate("Mon, 14 Dec 2025 09:30:00 +0000").getTime());
        assertEquals(1765704600000L, FeedParser.parseDate("Sun, 14 Dec 2025 09:30:00 GMT").getTime());
        assertEquals(1765704600000L, FeedParser.parseDate("2025-12-14T09:30:00Z").getTime());
        assertEquals(1765704600250L, FeedParser.parseDate(" 2025-12-14T11:30:00.250+02:00 ").getTime());
        assertNull(FeedParser.parseDate("yesterday"));
        // A duration is either h:mm:ss or plain seconds: 1:02:03 is 3600 + 120 + 3 = 3723. Text
        // that is neither gives null.
        assertEquals(Integer.valueOf(3723), FeedParser.parseDuration("1:02:03"));
        assertEquals(Integer.valueOf(95), FeedParser.parseDuration("95"));
        assertNull(FeedParser.parseDuration("long"));
    }

    /**
     * Parses a served file through a Feed that only carries its link, without going through the
     * database.
     */
    private ParseResult parse(FeedParser parser, String file) {
        Feed feed = new Feed();
        feed.setLink(TestSupport.base + "/" + file);
        return parser.parse(feed);
    }

    @Test
    public void eachParserReadsItsFormatAndRefusesOthers() {
        // The podcast item gives its page link, its enclosure URL on the loopback server and a
        // duration of 3723 seconds.
        FeedItem episode = parse(new RssParser(app), "podcast.xml").getFeed().getFeedItems().get(0);
        assertEquals(Arrays.asList("Episode 2: Rivers", TestSupport.base + "/podcast/2.html", TestSupport.base + "/episode2.mp3", 3723),
                Arrays.asList(episode.getTitle(), episode.getLink(), episode.getEnclosureLink(), episode.getEnclosureDuration()));
        FeedItem entry = parse(new AtomParser(app), "tech.xml").getFeed().getFeedItems().get(1);
        assertEquals(Arrays.asList(TestSupport.base + "/tech/battery.html", "<p>New cells last two days.</p>", 1796985000000L),
                Arrays.asList(entry.getLink(), entry.getDescription(), entry.getPubDate().getTime()));
        assertEquals(2, parse(new RdfParser(app), "science.xml").getFeed().getFeedItems().size());

        // Each parser reports Failed both for a document of another format and for a file the
        // server answers with 404.
        assertEquals(ParseResult.Status.Failed, parse(new RssParser(app), "tech.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new AtomParser(app), "science.xml").getStatus());
        assertEquals(ParseResult.Status.Failed, parse(new RdfParser(app), "missing.xml").getStatus());
    }

    @Test
    public void listQueriesLeaveOutDeletedAndHiddenReadItemsInTheChosenOrder() {
        Feed feed = app.database.getFeeds().get(0);
        List<FeedItem> items = new ArrayList<>();
        // Creates four items one second apart, with T3 the newest. Below, T3 is deleted and T0 is
        // marked read.
        for (int i = 0; i < 4; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setTitle("T" + i);
            item.setLink("L" + i);
            item.setPubDate(new Date(1000L * i));
            items.add(item);
        }
        app.database.insertFeedItems(items);
        app.database.deleteFeedItem(items.get(3), true);
        app.database.setRead(items.get(0), true);

        // The module query keeps the read T0 but leaves out the deleted T3, newest first.
        assertEquals(Arrays.asList("T2", "T1", "T0"), TestSupport.titles(app.database.getModuleFeedItems(feed.getModuleId(), 10, 0)));
        // Limit 1 at offset 1 skips the newest remaining item, T2, and returns T1.
        assertEquals(Collections.singletonList("T1"), TestSupport.titles(app.database.getAllFeedItems(1, 1)));
        app.preferences.setHideRead(true);
        // With hide-read on, T0 drops out too. Sort order 1 then lists the rest oldest first.
        assertEquals(Arrays.asList("T2", "T1"), TestSupport.titles(app.database.getAllFeedItems(10, 0)));
        app.preferences.setSortOrder(1);
        assertEquals(Arrays.asList("T1", "T2"), TestSupport.titles(app.database.getAllFeedItems(10, 0)));
    }

    @Test
    public void placeholdersFollowTheLayoutsColumnsAndContinueAcrossPages() {
        ArticleListFragment news = TestSupport.openTab(TestSupport.launch(), 1);
        List<FeedItem> page = page(50);
        // In list layout, the 50 items get a null at 1 and then at every 11th position, with ten
        // items between nulls.
        news.insertPlaceholders(page, false, false);
        assertEquals(Arrays.asList(1, 12, 23, 34, 45), nulls(page));

        // The adapter is given the first page as the list would show it, header included. The next
        // page is passed as a continuation and must keep the same spacing.
        page.add(0, null);
        news.feedAdapter.setItems(page);
        List<FeedItem> next = page(50);
        news.insertPlaceholders(next, false, true);
        assertEquals(Arrays.asList(1, 12, 23, 34, 45), nulls(next));

        // Grid layout spaces the nulls wider: the first at 3 and then every 16th position.
        news.currentModule.setLayout("GRID");
        List<FeedItem> grid = page(40);
        news.insertPlaceholders(grid, false, false);
        assertEquals(Arrays.asList(3, 19, 35), nulls(grid));
    }

    /**
     * Fills a page with blank items, so the only nulls that nulls can find are those
     * insertPlaceholders added.
     */
    private static List<FeedItem> page(int size) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new FeedItem());
        }
        return items;
    }

    private static List<Integer> nulls(List<FeedItem> items) {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                positions.add(i);
            }
        }
        return positions;
    }
}
