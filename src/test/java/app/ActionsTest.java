/*
 * Robolectric tests that drive the main activity against content served by TestSupport. They check
 * what long-press sheets, toolbar menu items and layout choices do to the stored items and the
 * visible list. Each test starts from start(), then opens a tab by index and acts on rows by
 * adapter position. sheet, texts and pick read and press rows of the bottom sheet dialog. The
 * asserts read results back through app.database, the adapter or the views.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.articles.ArticleListFragment;
import app.core.Types.DisplayType;

/**
 * The long-press sheet, the options menu and the layouts, in the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Content is served before the launch and the sync runs after it, so every test begins
        // with the same items already stored.
        TestSupport.serve(app);
        activity = TestSupport.launch();
        TestSupport.syncAll(activity);
    }

    /**
     * Long-presses the row at position and returns the rows of the sheet it opens, or none.
     */
    static List<TextView> sheet(ArticleListFragment list, int position) {
        // Counting dialogs first tells a new sheet from one left open earlier. With no new dialog,
        // the long-press opened nothing and the list stays empty.
        int shown = ShadowDialog.getShownDialogs().size();
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        TestSupport.waitFor(() -> true);
        List<TextView> rows = new ArrayList<>();
        if (ShadowDialog.getShownDialogs().size() > shown) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Each row is a child of the first child of the Material bottom-sheet container and is
            // cast to TextView, so the sheet's rows must keep that shape.
            ViewGroup menu = (ViewGroup) ((ViewGroup) dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
            for (int i = 0; i < menu.getChildCount(); i++) {
                rows.add((TextView) menu.getChildAt(i));
            }
        }
        return rows;
    }

    static List<String> texts(List<TextView> rows) {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows) {
            texts.add(row.getText().toString());
        }
        return texts;
    }

    /**
     * Presses the row whose text equals action exactly, then settles the activity so background
     * work lands before the caller asserts. If no row matches, or no sheet opened, it fails with
     * action as the message.
     */
    static void pick(ArticleListFragment list, int position, String action) {
        for (TextView row : sheet(list, position)) {
            if (row.getText().toString().equals(action)) {
                row.performClick();
                TestSupport.settle(list.mainActivity);
                return;
            }
        }
        throw new AssertionError(action);
    }

    /**
     * Looks up the snackbar's views by id inside the main coordinator layout.
     */
    private static TextView snackbar(MainActivity activity, int id) {
        return activity.findViewById(com.formula.news7.R.id.main_coordinator_layout).findViewById(id);
    }

    @Test
    public void theSheetOffersTheActionsTheItemAllows() {
        // On the Tech tab, rows 1 and 3 open sheets that differ only by Delete, while rows 0 and 2
        // open none. The podcast tab at index 3 adds played and download actions, and tab 5 adds
        // Go to channel.
        ArticleListFragment tech = TestSupport.openTab(activity, 2);
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Delete"), texts(sheet(tech, 1)));
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread"), texts(sheet(tech, 3)));
        assertTrue(sheet(tech, 0).isEmpty());
        assertTrue(sheet(tech, 2).isEmpty());
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete", "Download media"),
                texts(sheet(TestSupport.openTab(activity, 3), 1)));
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Go to channel", "Delete"), texts(sheet(TestSupport.openTab(activity, 5), 1)));
    }

    @Test
    public void starReadAndPlayedAreStoredAndShown() {
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        pick(news, 1, "Star / unstar");
        pick(news, 1, "Mark read / unread");
        // Items are re-read through reloadFeedItems so the asserts see what was stored, not the
        // adapter's object.
        FeedItem stored = app.database.reloadFeedItems(Arrays.asList(news.feedAdapter.getItem(1))).get(0);
        assertTrue(stored.getIsStar() && stored.getIsRead());
        View row = news.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(com.formula.news7.R.id.feeditem_star).getVisibility());
        // A read row's title takes readTitleColor from the activity's adapter config.
        assertEquals(activity.getAdapterConfig().readTitleColor, ((TextView) row.findViewById(com.formula.news7.R.id.feeditem_title)).getCurrentTextColor());

        ArticleListFragment podcasts = TestSupport.openTab(activity, 3);
        pick(podcasts, 1, "Mark played / unplayed");
        stored = app.database.reloadFeedItems(Arrays.asList(podcasts.feedAdapter.getItem(1))).get(0);
        // Marking played stores position 3723 and read true for row 1.
        assertEquals(Arrays.asList(3723, true), Arrays.asList(stored.getEnclosureCurrentPosition(), stored.getIsRead()));
    }

    @Test
    public void playedTogglesFollowWhatIsKnownOfTheEnclosure() {
        ArticleListFragment podcasts = TestSupport.openTab(activity, 3);
        List<List<Object>> states = new ArrayList<>();
        // Row 1 toggled twice goes to (3723, true), then (0, false); row 3 goes to (1, true), then
        // (0, false). Played writes a different position for each row, while unplayed writes 0 and
        // unread for both.
        for (int position : new int[]{1, 1, 3, 3}) {
            podcasts.togglePlayedInBackground(position);
            TestSupport.settle(activity);
            FeedItem stored = app.database.reloadFeedItems(Arrays.asList(podcasts.feedAdapter.getItem(position))).get(0);
            states.add(Arrays.asList(stored.getEnclosureCurrentPosition(), stored.getIsRead()));
        }
        assertEquals(Arrays.asList(Arrays.asList(3723, true), Arrays.asList(0, false), Arrays.asList(1, true), Arrays.asList(0, false)), states);
    }

    @Test
    public void starringMarksUnreadWhenThePreferenceSaysSo() {
        // MarkUnreadOnStar is written to the default preferences file, named as the package name
        // plus _preferences, before the tab opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        app.database.setRead(news.feedAdapter.getItem(1), true);
        // The read state is set both in the database and on the adapter's item, so the star action
        // starts from a read item on both sides.
        news.feedAdapter.getItem(1).setIsRead(true);
        pick(news, 1, "Star / unstar");
        assertFalse(app.database.reloadFeedItems(Arrays.asList(news.feedAdapter.getItem(1))).get(0).getIsRead());
    }

    @Test
    public void aDeletedItemLeavesTheListAndUndoBringsItBack() {
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        pick(news, 1, "Delete");
        // Row 1 is gone from the titles, and the snackbar counts one deletion.
        assertEquals(Arrays.asList("City council approves new park", "Local team wins the cup"), TestSupport.titles(news));
        assertEquals("1 deleted", snackbar(activity, com.google.android.material.R.id.snackbar_text).getText().toString());
        snackbar(activity, com.google.android.material.R.id.snackbar_action).performClick();
        // Undo is awaited until three titles are back; then the restored title must be first
        // again.
        TestSupport.waitFor(() -> TestSupport.titles(news).size() == 3);
        assertEquals("Harbour bridge reopens after repairs", TestSupport.titles(news).get(0));
    }

    private static void confirmSweetAlert() {
        // Assumes the newest dialog is the SweetAlert confirmation just opened.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @Test
    public void deleteAllKeepsStarredAndForbiddenItemsAndUndoRestoresThem() {
        ArticleListFragment tech = TestSupport.openTab(activity, 2);
        pick(tech, 1, "Star / unstar");
        // Row 1 is starred before delete-all. Afterwards three titles remain, undo brings back a
        // fourth and the snackbar counts one, so only one item went.
        tech.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_delete_all));
        confirmSweetAlert();
        TestSupport.settle(activity);
        assertEquals(Arrays.asList("A faster compiler release", "Comet visible this week", "Coral reefs recover"), TestSupport.titles(tech));
        assertEquals("1 deleted", snackbar(activity, com.google.android.material.R.id.snackbar_text).getText().toString());
        snackbar(activity, com.google.android.material.R.id.snackbar_action).performClick();
        TestSupport.waitFor(() -> TestSupport.titles(tech).size() == 4);

        ArticleListFragment news = TestSupport.openTab(activity, 1);
        // Row 1 of News is marked read only in the database, not on the adapter's item;
        // delete-all-read still removes it, leaving two titles.
        app.database.setRead(news.feedAdapter.getItem(1), true);
        news.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_deleteallread));
        confirmSweetAlert();
        TestSupport.settle(activity);
        assertEquals(Arrays.asList("City council approves new park", "Local team wins the cup"), TestSupport.titles(news));
    }

    private int unread() {
        int count = 0;
        // Counts unread items among up to 1000 read from the database at offset 0.
        for (FeedItem item : app.database.getAllFeedItems(1000, 0)) {
            count += item.getIsRead() ? 0 : 1;
        }
        return count;
    }

    @Test
    public void markAllReadAsksThenMarksTheModuleTheQueryOrTheLoadedItems() {
        ArticleListFragment tech = TestSupport.openTab(activity, 2);
        tech.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_mark_all_read));
        // The menu press only asks: nothing changes until the positive button is clicked, after
        // which unread falls from 9 to 5.
        assertEquals(9, unread());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(activity);
        assertEquals(5, unread());
        // The tab's text still reads Tech after marking.
        assertEquals("Tech", ((TabLayout) activity.findViewById(com.formula.news7.R.id.home_tab_pager_tab)).getTabAt(2).getText().toString());

        // With ConfirmMarkAllRead off, marking from tab 0 runs without a dialog and leaves no
        // unread item anywhere.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        TestSupport.openTab(activity, 0).onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_mark_all_read));
        TestSupport.settle(activity);
        assertEquals(0, unread());
    }

    @Test
    public void theOptionsMenuShowsWhatTheSettingsAllow() {
        Menu menu = ((Toolbar) activity.findViewById(com.formula.news7.R.id.toolbar)).getMenu();
        // Before any tab is opened, delete-all is shown and the layout item is not.
        assertTrue(menu.findItem(com.formula.news7.R.id.menu_delete_all).isVisible());
        assertFalse(menu.findItem(com.formula.news7.R.id.menu_layout).isVisible());
        TestSupport.openTab(activity, 1);
        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        // The metadata fields are changed in place, so invalidateOptionsMenu rebuilds the menu
        // before its items are read again. Only search and layout stay visible.
        activity.invalidateOptionsMenu();
        TestSupport.waitFor(() -> true);
        menu = ((Toolbar) activity.findViewById(com.formula.news7.R.id.toolbar)).getMenu();
        assertEquals(Arrays.asList(true, false, false, false, false, true),
                Arrays.asList(menu.findItem(com.formula.news7.R.id.menu_search).isVisible(), menu.findItem(com.formula.news7.R.id.menu_delete_all).isVisible(),
                        menu.findItem(com.formula.news7.R.id.menu_deleteallread).isVisible(), menu.findItem(com.formula.news7.R.id.menu_hide_read).isVisible(),
                        menu.findItem(com.formula.news7.R.id.menu_unsubscribe).isVisible(), menu.findItem(com.formula.news7.R.id.menu_layout).isVisible()));
    }

    @Test
    public void goToChannelOpensTheModuleOfTheItemsFeed() {
        pick(TestSupport.openTab(activity, 5), 1, "Go to channel");
        // settle returns the list fragment now shown, which must be the channel opened by the
        // action: module 1 in Module display, with the tab frame hidden.
        ArticleListFragment channel = TestSupport.settle(activity);
        assertEquals(Arrays.asList(DisplayType.Module, 1L), Arrays.asList(channel.displayType, channel.moduleId));
        assertEquals(View.GONE, activity.findViewById(com.formula.news7.R.id.home_tab_frame).getVisibility());
    }

    private static int spans(ArticleListFragment list) {
        // The cast holds only while the list uses a GridLayoutManager.
        return ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aPickedLayoutRelaysTheListKeepsAfterRefreshAndFollowsRotation() {
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        news.onOptionsItemSelected(new RoboMenuItem(com.formula.news7.R.id.menu_layout));
        TestSupport.waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The layout dialog offers 12 choices; item 9 gives three columns and the classic simple
        // grid row for row 1.
        assertEquals(12, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 9, 9);
        TestSupport.waitFor(() -> true);
        assertEquals(Arrays.asList(3, com.formula.news7.R.layout.feeditem_grid_item_classic_simple), Arrays.asList(spans(news), news.feedAdapter.getItemViewType(1)));
        // Reloading and then reading GRID from the module shows the pick was stored, not only
        // applied to the view.
        news.loadFirstPage();
        TestSupport.settle(activity);
        assertEquals("GRID", news.currentModule.getLayout());

        // A landscape configuration of 800 by 400 dp takes the grid from 3 to 6 columns.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        TestSupport.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        TestSupport.waitFor(() -> true);
        assertEquals(6, spans(news));
    }

    @Test
    public void everyLayoutsRowShowsTheItem() {
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        for (String layout : activity.getResources().getStringArray(com.formula.news7.R.array.layout_entries)) {
            // The layout name is the assert message, so a failure names the layout whose row lost
            // the title.
            news.onLayoutChanged(layout);
            TestSupport.waitFor(() -> true);
            TextView title = news.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(com.formula.news7.R.id.feeditem_title);
            assertEquals(layout, "Harbour bridge reopens after repairs", title.getText().toString());
        }
    }

    private static void drag(View view, int dy) {
        // A down event, a scrollBy and an up event make one gesture; the up event's y is moved by
        // dy to match the scroll.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        ((RecyclerView) view).scrollBy(0, dy);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300 - dy, 0));
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void scrollingHidesAndShowsTheBarReselectingScrollsToTopAndLowMemoryClearsThePool() throws Exception {
        // Serving 60 items and syncing again gives the list the length these drags need.
        TestSupport.files.put("news.xml", TestSupport.rss(60));
        TestSupport.syncAll(activity);
        ArticleListFragment news = TestSupport.openTab(activity, 1);
        // Moving the content 600 pixels toward the end hides the navigation, and moving it 300
        // back shows it again.
        drag(news.recyclerView, 600);
        assertFalse(activity.isNavigationShown());
        drag(news.recyclerView, -300);
        assertTrue(activity.isNavigationShown());

        // After a long drag, selecting the tab already shown scrolls its list back to position 0.
        drag(news.recyclerView, 900);
        ((TabLayout) activity.findViewById(com.formula.news7.R.id.home_tab_pager_tab)).getTabAt(1).select();
        TestSupport.waitFor(() -> true);
        assertEquals(0, news.recyclerView.getChildAdapterPosition(news.recyclerView.getChildAt(0)));

        int rowType = news.feedAdapter.getItemViewType(1);
        // Checked first, so the zero after onLowMemory shows the shared pool was emptied and had
        // not been empty all along.
        assertTrue(app.recycledViewPool.getRecycledViewCount(rowType) > 0);
        activity.onLowMemory();
        assertEquals(0, app.recycledViewPool.getRecycledViewCount(rowType));
    }
}
