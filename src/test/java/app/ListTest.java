/*
 * Checks the article lists against what a real sync stores: which items each tab shows and in what
 * order, and where placeholders sit. It also covers how paging, refresh, preview, hide-read, sort
 * order and item clicks change the list. Each test starts the server through serve; most then call
 * synced, so every feed is stored before a tab is opened. stored finds a saved item by title, so a
 * test can change it in the database before its list loads. TestSupport.shown keeps the header and
 * placeholders as "-", while titles drops them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.articles.ArticleListFragment;

/**
 * The lists of every display type, filled by a real sync from the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private ApplicationContext app;

    @Before
    public void serve() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        TestSupport.serve(app);
    }

    /**
     * Launches a fresh activity and returns once every feed is synced and the visible list has
     * reloaded.
     */
    private MainActivity synced() {
        MainActivity activity = TestSupport.launch();
        TestSupport.syncAll(activity);
        return activity;
    }

    /**
     * Searches up to 1000 stored items for an exact title. If none matches, it fails the test with
     * that title as the message.
     */
    private FeedItem stored(String title) {
        for (FeedItem item : app.database.getAllFeedItems(1000, 0)) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void moduleAndMediaListsShowTheirItemsNewestFirstWithoutDeletedOnes() {
        MainActivity activity = synced();
        // In the expected entries, the first dash is the header and the second a placeholder after
        // the first item. Tab 2 holds both the tech and the science items, with the deleted one
        // left out.
        app.database.deleteFeedItem(stored("Comet visible this week"), true);
        ArticleListFragment tech = TestSupport.openTab(activity, 2);
        assertEquals(Arrays.asList("-", "A faster compiler release", "-", "Phones with longer battery life", "Coral reefs recover"), TestSupport.shown(tech));
        ArticleListFragment podcasts = TestSupport.openTab(activity, 3);
        // The podcast tab on 3 puts its placeholder at the same position, after the first episode.
        assertEquals(Arrays.asList("-", "Episode 2: Rivers", "-", "Episode 1: Mountains"), TestSupport.shown(podcasts));
    }

    @Test
    public void aLowRamDeviceGetsNoPlaceholders() {
        // With liteMode set, only the header precedes the three news items.
        app.liteMode = true;
        ArticleListFragment news = TestSupport.openTab(synced(), 1);
        assertEquals(Arrays.asList("-", "Harbour bridge reopens after repairs", "City council approves new park", "Local team wins the cup"), TestSupport.shown(news));
    }

    @Test
    public void allListsEveryFeedsItems() {
        ArticleListFragment all = TestSupport.settle(synced());
        // Nine items are stored in all: three news, two tech, two science and two podcast items.
        // Position 0 is the header, so position 1 holds the first item.
        assertEquals(9, all.loadedCount);
        assertEquals("Episode 2: Rivers", all.feedAdapter.getItem(1).getTitle());
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilAShortOneAcrossRelayoutsAndRefreshKeepsThemAll() {
        // With 120 items in news.xml, the list loads 50 on opening, then 100, then 120. The third
        // page is short, with 20 items, and that is what sets allLoaded.
        TestSupport.files.put("news.xml", TestSupport.rss(120));
        ArticleListFragment news = TestSupport.openTab(synced(), 1);
        assertEquals(50, news.loadedCount);
        for (int expected : new int[]{100, 120}) {
            // A new layout, as a rotation does, rebuilds the paging listener: no row is skipped.
            news.onLayoutChanged("LIST");
            // Scrolling to the last row is what triggers the next page load.
            news.recyclerView.scrollToPosition(news.feedAdapter.getItemCount() - 1);
            TestSupport.waitFor(() -> TestSupport.titles(news).size() == expected);
        }
        assertTrue(news.allLoaded);
        // A refresh after paging must reload all 120 items rather than fall back to the first 50.
        // Item 119, the oldest of the generated feed, must stay last.
        news.onRefresh();
        TestSupport.waitFor(() -> app.getSyncingCount() == 0);
        TestSupport.settle(news.mainActivity);
        assertEquals(120, news.loadedCount);
        assertEquals("Item 119", news.feedAdapter.getItem(news.feedAdapter.getItemCount() - 1).getTitle());
    }

    @Test
    public void pullingToRefreshSyncsTheFeedModuleAloneOrEverythingOnce() {
        // Launched without a sync, so the database starts empty and only the pulls below fill it.
        MainActivity activity = TestSupport.launch();
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        // A pull on the news tab syncs just its own feed, which gives three items.
        news.onRefresh();
        TestSupport.waitFor(() -> app.getSyncingCount() == 0 && TestSupport.titles(news).size() == 3);
        assertEquals(3, app.database.getAllFeedItems(1000, 0).size());

        ArticleListFragment all = TestSupport.openTab(activity, 0);
        // Each pull on the All list shows the sync toast and ends with nine items. The second pull
        // adds no duplicates to the database.
        for (int pull = 0; pull < 2; pull++) {
            all.onRefresh();
            assertEquals(app.getString(com.formula.news7.R.string.sync_started), ShadowToast.getTextOfLatestToast());
            TestSupport.waitFor(() -> app.getSyncingCount() == 0 && TestSupport.titles(all).size() == 9);
        }
        assertEquals(9, app.database.getAllFeedItems(1000, 0).size());
    }

    @Test
    public void feedQueryAndFeedGroupListTheirItems() {
        MainActivity activity = synced();
        app.database.setRead(stored("Local team wins the cup"), true);
        // After one of the nine items is marked read, tab 4 lists eight. Tab 5 mixes the news and
        // tech items in one ordering of five.
        assertEquals(8, TestSupport.titles(TestSupport.openTab(activity, 4)).size());
        assertEquals(Arrays.asList("Harbour bridge reopens after repairs", "A faster compiler release", "City council approves new park",
                "Local team wins the cup", "Phones with longer battery life"), TestSupport.titles(TestSupport.openTab(activity, 5)));
    }

    @Test
    public void previewListsEachFormatWithoutStoringAndShowsEmptyForANonFeed() {
        MainActivity activity = TestSupport.launch();
        // Each pair is a feed file in one format and the title of its last item, so a match proves
        // the whole document was read.
        String[][] previews = {{"news.xml", "Local team wins the cup"}, {"tech.xml", "Phones with longer battery life"},
                {"science.xml", "Coral reefs recover"}};
        for (String[] preview : previews) {
            ArticleListFragment list = TestSupport.open(activity, previewArgs(preview[0]));
            assertEquals(preview[1], list.feedAdapter.getItem(list.feedAdapter.getItemCount() - 1).getTitle());
        }
        // Preview parses without saving anything, so the never-synced database stays empty.
        assertEquals(0, app.database.getAllFeedItems(1000, 0).size());
        // The MP3 is not a feed, so the preview finds no items and the empty view is shown.
        ArticleListFragment none = TestSupport.open(activity, previewArgs("episode1.mp3"));
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    /**
     * Builds the arguments for a Preview list of a file on the loopback server, titled by the file
     * name.
     */
    private static Bundle previewArgs(String file) {
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", TestSupport.base + "/" + file);
        args.putString("PreviewTitle", file);
        return args;
    }

    @Test
    public void hideReadAndSortOrderReloadTheList() {
        MainActivity activity = synced();
        // One of the three news items is marked read before the tab opens, so hiding read items
        // leaves two.
        app.database.setRead(stored("Harbour bridge reopens after repairs"), true);
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        news.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_hide_read));
        TestSupport.settle(activity);
        assertEquals(Arrays.asList("City council approves new park", "Local team wins the cup"), TestSupport.titles(news));
        // Pausing and resuming the activity, while read items are hidden, brings up the
        // read_hidden_hint toast.
        TestSupport.controller.pause().resume();
        assertEquals(app.getString(com.formula.news7.R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());

        news.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_show_read));
        TestSupport.settle(activity);
        // Picking the second entry of the sort dialog gives the reverse of the default order, so
        // the news items come oldest first.
        news.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_sortby));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        ArticleListFragment sorted = TestSupport.settle(activity);
        assertEquals(Arrays.asList("Local team wins the cup", "City council approves new park", "Harbour bridge reopens after repairs"), TestSupport.titles(sorted));
    }

    @Test
    public void clickingAnItemViewsItsLinkAndTheListShowsItReadOnReturn() {
        MainActivity activity = synced();
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        // Position 1 is Harbour bridge, the first news item after the header.
        news.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals(TestSupport.base + "/news/bridge.html", viewed.getDataString());
        // Right after the click the adapter's item is still unread.
        assertFalse(news.feedAdapter.getItem(1).getIsRead());

        // Coming back to the activity reloads the list. The item is then read and its title takes
        // the adapter config's read colour.
        TestSupport.controller.pause().resume();
        TestSupport.settle(activity);
        assertTrue(news.feedAdapter.getItem(1).getIsRead());
        TextView title = news.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(com.formula.news7.R.id.feeditem_title);
        assertEquals(activity.getAdapterConfig().readTitleColor, title.getCurrentTextColor());
    }
}
