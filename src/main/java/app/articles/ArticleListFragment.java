/*
 * Shows a paged, pull-to-refresh list of feed items in a RecyclerView whose grid shape follows the
 * current module's layout name and the screen width in dp. Arguments pick a DisplayType, and that
 * choice decides the query that RefreshTask, LoadMoreTask and BulkDeleteTask run. RefreshTask
 * rebuilds the module and feed lookup tables, loads the first pageSize rows, spaces null
 * placeholders through them and puts a null header at index 0, then hands the list to
 * updateLayout, which builds the FeedItemAdapter and a GridLayoutManager. Scrolling near the end
 * starts LoadMoreTask through EndlessScrollListener, which appends 50-row pages whose placeholders
 * continue the existing spacing. Per-item actions run as BackgroundTask subclasses that change the
 * item and then redraw one row or reload the page. onResume registers the broadcast receiver, the
 * bottom-sheet callback and a one-second state poll; onPause removes all three and sets
 * reloadPending so the next resume resyncs item states.
 */
package app.articles;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.articles.adapter.FeedItemAdapter;
import app.common.BackgroundTask;
import app.common.MenuTint;
import app.common.ScreenUtils;
import app.common.TextResolver;
import app.core.Types.DisplayType;
import app.core.Types.ScreenName;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.helper.ConfigHelper;
import app.model.FeedGroupData;
import app.receiver.BroadcastListener;
import app.receiver.RefreshReceiver;
import app.ui.MenuBottomSheetDialog;
import app.ui.MenuSheetView;
import app.ui.TabSelectListener;
import app.util.ColorUtils;
import app.util.DisplayUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the search view, the swipe layout, the observable scroll
 * view and the layout picker, so those widgets call straight back into this instance; the matching
 * setters run in setupSearchView, onActivityCreated and showLayoutDialog.
 */
@SuppressWarnings("deprecation")
public class ArticleListFragment extends Fragment implements BroadcastListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, TabSelectListener, LayoutSelectFragment.OnLayoutChangedListener {
    //region Fields
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Handler for short one-off delays: onRefresh hides the spinner after 1000 ms, and
     * DeleteItemTask schedules a reload 500 ms out. It is kept apart from delayedHandler, because
     * onPause empties that handler's whole queue and these delays must still run.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public ObservableRecyclerView recyclerView;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public AppBarLayout appBarLayout;
    public FeedItemAdapter feedAdapter;
    public TextView emptyView;
    /**
     * Feed lookup by id. RefreshTask.doInBackground refills it and then publishes the same
     * Hashtable as appContext.feedCache.feedsById. OpenChannelTask and the adapter read it.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Module lookup by id, refilled on each refresh; currentModule is taken from it by moduleId
     * before any query that needs the module.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Layout manager state captured before a layout manager is dropped or the fragment pauses. The
     * next GridLayoutManager built by updateLayout restores it once and then clears it, so the
     * same saved position is never applied twice.
     */
    public Parcelable listState;
    public Long moduleId = null;
    public DisplayType displayType;
    public com.appyet.data.Module currentModule;
    public TextView searchTextView;
    public SearchView searchView;
    /**
     * Margin in pixels that the column thresholds in insertPlaceholders and updateLayout add
     * twice. onCreate sets it from a 0 dp conversion.
     */
    public int marginPx;
    public MenuItem searchMenuItem = null;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public EndlessScrollListener scrollListener;
    /**
     * Number of startRefreshing calls since the last stopRefreshingNow. The delayed spinner is
     * shown only while this count is above zero.
     */
    public int pendingRefreshes = 0;
    /**
     * Orientation the current layout was built for. It starts at -1 until onActivityCreated reads
     * the configuration; onConfigurationChanged and onResume compare against it to decide whether
     * to rebuild.
     */
    public int orientation = -1;
    /**
     * After a first-page load this holds the row count, taken before placeholders and the header
     * are added. After a load-more it becomes the adapter's full item count, placeholders
     * included.
     */
    public int loadedCount;
    public TabLayout tabLayout;
    public RelativeLayout homeTabFrame;
    public ReloadTask reloadTask;
    public LoadMoreTask loadMoreTask = null;
    /**
     * Defaults to hiding the tab strip; only an explicit HideTabStrip argument of false keeps it
     * visible.
     */
    public boolean hideTabStrip = true;
    /**
     * Id of the item to bring back into view after a rebuild. scrollToSavedItem clears it whether
     * or not it finds the item.
     */
    public Long scrollToFeedItemId;
    public RefreshReceiver receiver;
    /**
     * Number of load-more pages fetched since the last reset. RefreshTask and the rebuild branch
     * of setupScrollListener set it back to 0.
     */
    public int pageIndex = 0;
    /**
     * Number of rows covered by the first page, never below 50. Load-more offsets start right
     * after these rows.
     */
    public long pageSize;
    /**
     * Set when a load-more returns an empty or short page, which stops further fetches. onCreate
     * and RefreshTask clear it.
     */
    public boolean allLoaded = true;
    /**
     * Set by onPause so that the next onResume runs syncItemStates and picks up states changed
     * while the list was hidden. onActivityCreated clears it because a fresh load or adapter reuse
     * follows right after.
     */
    public boolean reloadPending = false;
    /**
     * The host activity, cast in onAttach. onItemClick hands it the whole list together with the
     * paging state.
     */
    public ArticleListListener listener;

    /**
     * Carries only the refreshVisibleItemStates poll. Because of that, onPause can drop every
     * message with removeCallbacksAndMessages(null) without cancelling the delays queued on
     * handler.
     */
    public Handler delayedHandler = new Handler();
    //endregion

    //region Lifecycle
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast uses getActivity() rather than the context argument; for a fragment
            // attached to an activity, both refer to the same host.
            this.listener = (ArticleListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleListListener");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root takes no layout parameters from container and
        // is not attached here; the fragment manager attaches the returned view.
        return inflater.inflate(com.formula.news7.R.layout.feeditem, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every step below runs inside one try. A failure at any step is logged, and the steps
        // after it, such as argument parsing and the first load, are left undone.
        try {
            View v = getView();

            // The app bar, tab strip and home tab frame belong to the activity layout, not to this
            // fragment's view, so they are looked up through getActivity().
            appBarLayout = getActivity().findViewById(com.formula.news7.R.id.appBarLayout);
            tabLayout = getActivity().findViewById(com.formula.news7.R.id.home_tab_pager_tab);
            homeTabFrame = getActivity().findViewById(com.formula.news7.R.id.home_tab_frame);

            emptyView = v.findViewById(com.formula.news7.R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.formula.news7.R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(com.formula.news7.R.color.theme_light_footer));
            }

            recyclerView = v.findViewById(com.formula.news7.R.id.feeditem_recycler);
            // setHasFixedSize tells RecyclerView that adapter changes do not change the recycler's
            // own size, so it can skip a full relayout on inserts and removals.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // Uses the application-wide view pool, so item views recycled by one list instance can
            // be reused by another.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefreshLayout = v.findViewById(com.formula.news7.R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Registers the recycler and both empty-state views as the custom swipe layout's
            // swipeable children, so pull-to-refresh is tied to whichever of them is shown.
            swipeRefreshLayout.setSwipeableChildren(com.formula.news7.R.id.feeditem_recycler, com.formula.news7.R.id.feeditem_empty_container, com.formula.news7.R.id.empty);

            Bundle args = getArguments();
            // DisplayType selects every later query. Feed is treated the same as Module, and only
            // Search and Preview read extra keys. A type string that matches none of the branches
            // leaves displayType as it was.
            if (args != null && args.containsKey("DisplayType")) {
                String type = args.getString("DisplayType");
                // Read for every typed bundle, so moduleId becomes non-null even for types that
                // never use a module.
                moduleId = args.getLong("ModuleId");
                if (type.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                // A missing bundle, or a bundle without DisplayType, means the All list, and
                // moduleId stays null.
                displayType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip)
                mainActivity.setTabStripVisibility(View.GONE);

            // Only a list that is not nested in a TabHostFragment restores the toolbar.
            // RefreshTask and ReloadTask follow the same rule and skip updateTitle when nested.
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.restoreToolbar();
            }

            // The containsKey checks keep the field defaults (false for scroll, true for fling)
            // when the restored bundle lacks the keys.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Recorded so that onResume and onConfigurationChanged can tell whether the
            // orientation changed since this layout was built.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means a first creation, so the first page is loaded. A kept adapter,
            // as when a retained instance gets a new view, is reused: only a layout manager is
            // built, restoring any saved listState, and the empty view is chosen from the current
            // item count.
            if (feedAdapter == null) {
                loadFirstPage();
            } else {
                updateLayout(false, null, false, false);
                if (feedAdapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // The recycler is part of the newly created view and starts without an
                    // adapter, so the kept adapter is attached here only when one is missing.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared because the load or reuse just done already reflects current data, so the
            // onResume that follows does not start a redundant ReloadTask.
            reloadPending = false;

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads back the position that onSaveInstanceState stored under LIST_STATE_KEY;
            // updateLayout applies it to the next layout manager it builds.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ConfigHelper.apply(getActivity());

            // Records the first fully visible item's id as scrollToFeedItemId before anything
            // changes. A null result, as for the header or a placeholder, leaves the previous id
            // in place.
            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                int pos = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = feedAdapter.getItem(pos);
                if (feedItem != null) {
                    scrollToFeedItemId = feedItem.getFeedItemId();
                }
            }

            // On an orientation change the column count can differ. The old layout manager's state
            // is saved and the manager is dropped, so updateLayout builds a new one, and the
            // placeholders are re-spaced for the new width.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.liteMode) {
                    // atLast true strips every null, including the header, and re-spaces the
                    // placeholders; the header null is then put back at index 0, the same order
                    // RefreshTask uses.
                    insertPlaceholders(feedAdapter.getItems(), true, false);
                    feedAdapter.getItems().add(0, null);
                }
            }

            // initAdapter is false here, so the adapter and its item list are kept. A layout
            // manager and its listeners are rebuilt only when none is attached.
            updateLayout(false, null, false, false);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // selectItem returns its argument unchanged, so the context menu position is used
            // directly as the adapter position.
            int position = selectItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            FeedItem feedItem = getFeedItem(position);
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            // A feed with no metadata entry is treated as deletable, which is the same rule
            // DeleteItemTask and BulkDeleteTask apply.
            MetadataModuleFeed mfeed = this.appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(com.formula.news7.R.menu.feeditem_context_menu, menu);
            MenuItem deleteMi = menu.findItem(com.formula.news7.R.id.feeditem_context_menu_delete);
            if (mfeed != null)
                deleteMi.setVisible(mfeed.IsAllowDelete);
            else
                deleteMi.setVisible(true);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(com.formula.news7.R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(com.formula.news7.R.id.menu_search);
            // Search style 1 shows the toolbar search action. Style 2 shows the app bar search
            // text view instead, in onResume. Other styles keep the visibility set in the menu
            // XML.
            if (appContext.searchSettings.getSearchStyle() == 1) {
                searchMenuItem.setVisible(true);
            }
            // The action view comes from the menu XML; setupSearchView then points its listeners
            // at this fragment.
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // Both branches set the same icon and differ only in tint: white when the theme's
            // action bar color parses to white, grey600 otherwise.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(com.formula.news7.R.drawable.magnify);
                MenuTint.tint(appContext, searchMenuItem, com.formula.news7.R.color.white);
            } else {
                searchMenuItem.setIcon(com.formula.news7.R.drawable.magnify);
                MenuTint.tint(appContext, searchMenuItem, com.formula.news7.R.color.grey600);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches the application context and the host activity here, since onActivityCreated runs
        // after onCreate and already uses both.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Paging state starts fresh for each new instance. A retained instance keeps its values
        // across view recreation, because onCreate does not run again for it.
        pageIndex = 0;
        allLoaded = false;
        scrollToFeedItemId = null;

        // With setHasOptionsMenu, the host calls onCreateOptionsMenu and onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
        appContext.preferences.reload();

        marginPx = ScreenUtils.dpToPx(appContext, 0f);
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();

        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case only starts an action. Every path ends by returning the super call's result,
        // so no case marks the event handled itself.
        switch (item.getItemId()) {
            case com.formula.news7.R.id.menu_search:
                getActivity().onSearchRequested();
                // let super method method handle if this is a action view widget click
                break;
            case com.formula.news7.R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case com.formula.news7.R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case com.formula.news7.R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case com.formula.news7.R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case com.formula.news7.R.id.menu_sortby:
                showSortDialog();
                break;
            case com.formula.news7.R.id.menu_layout:
                showLayoutDialog();
                break;
            case com.formula.news7.R.id.menu_show_read:
                // The hide-read preference changes what the queries return, so the first page is
                // reloaded; the next onPrepareOptionsMenu swaps which of the two items is shown.
                appContext.preferences.setHideRead(false);
                loadFirstPage();
                break;
            case com.formula.news7.R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                loadFirstPage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            // Each handled id returns true and consumes the event. Unknown ids, and exceptions
            // after they are logged, fall through to super.
            position = selectItem(menuInfo.position);

            if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_star) {
                toggleStarInBackground(position);
                return true;
            }
            if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_read) {
                toggleReadInBackground(position);
                return true;
            }
            if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_played) {
                togglePlayedInBackground(position);
                return true;
            }
            if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (feedAdapter != null) {
            feedAdapter.setActive(true);
        }

        // A long toast on every resume reminds the user that read items are hidden.
        if (appContext.preferences.isHideRead())
            Toast.makeText(appContext, getString(com.formula.news7.R.string.read_hidden_hint), Toast.LENGTH_LONG).show();

        setMenuVisibility(true);

        // Expands the app bar on each resume, so the toolbar is fully shown when the list returns.
        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        searchTextView = getActivity().findViewById(com.formula.news7.R.id.app_bar_search);

        // The app bar search box is hidden inside a ContainerFragment and for previews. Otherwise
        // a tap on it expands the toolbar search action, and the box is shown only with search
        // style 2.
        if (getParentFragment() instanceof ContainerFragment) {
            searchTextView.setVisibility(View.GONE);

        } else if (displayType == DisplayType.Preview) {
            searchTextView.setVisibility(View.GONE);
        } else {
            if (searchTextView != null) {
                searchTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Relies on onCreateOptionsMenu having set searchMenuItem before a tap can
                        // arrive.
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.searchSettings.getSearchStyle() == 2) {
                    searchTextView.setVisibility(View.VISIBLE);
                } else {
                    searchTextView.setVisibility(View.GONE);
                }
            }
        }

        // Each resume builds a new receiver, so the unregister call in onPause must run before the
        // next resume to release the previous one.
        registerRefreshReceiver();
        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // Catches an orientation that differs from the one recorded at the last build. The
        // position is saved first, so the rebuilt layout manager restores it.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // Saves listview position
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            updateLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // reloadPending was set by onPause, so coming back from another screen refreshes read,
        // star and played states without re-querying the page.
        if (reloadPending) {
            syncItemStates();
            reloadPending = false;
        }

        // The callback reloads the first page when the activity's bottom sheet hides or collapses.
        // onPause removes it again, so a paused list does not reload.
        BottomSheetBehaviorEx mBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(com.formula.news7.R.id.bottom_sheet_frame));
        mBehavior.addBottomSheetCallback(sheetCallback);

        // Starts the one-second state poll; from then on, refreshVisibleItemStates re-posts itself
        // on delayedHandler.
        delayedHandler.postDelayed(this.refreshRunnable, 1000);

        // Moves the pull-to-refresh spinner below the toolbar. For example, a portrait list with
        // no parent fragment gets an offset of 56 dp in pixels, so the spinner travels from 56 dp
        // plus the start margin to 56 dp plus the end margin.
        final int progressBarStartMargin = getResources().getDimensionPixelSize(com.formula.news7.R.dimen.swipe_refresh_progress_bar_start_margin);
        final int progressBarEndMargin = getResources().getDimensionPixelSize(com.formula.news7.R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();
        swipeRefreshLayout.setProgressViewOffset(false, toolbarOffset + progressBarStartMargin,
                toolbarOffset + progressBarEndMargin);

        if (appContext.liteMode) {
            // Do nothing
        } else {
            mainActivity.refreshState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the adapter inactive while the list is hidden; onResume sets it active again.
        if (feedAdapter != null) {
            feedAdapter.setActive(false);
        }

        unregisterRefreshReceiver();
        // Collapses an open search field before the list is left.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Saves the position so that a layout rebuilt after resume can restore it.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        reloadPending = true;
        // Empties delayedHandler, which ends the refreshVisibleItemStates loop. handler is left
        // alone, so a queued spinner hide or a delayed reload still runs.
        delayedHandler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx mBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(com.formula.news7.R.id.bottom_sheet_frame));
        mBehavior.removeBottomSheetCallback(sheetCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two keys are read back in onActivityCreated. The list position goes under
        // LIST_STATE_KEY for onViewStateRestored.
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaching the adapter on destroy makes the recycler drop its observer registration
            // on the adapter.
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemShow = menu.findItem(com.formula.news7.R.id.menu_show_read);
        MenuItem menuItemHide = menu.findItem(com.formula.news7.R.id.menu_hide_read);
        MenuItem menuItemUnsubscribe = menu.findItem(com.formula.news7.R.id.menu_unsubscribe);
        MenuItem menuItemSearch = menu.findItem(com.formula.news7.R.id.menu_search);
        MenuItem menuItemMarkAllRead = menu.findItem(com.formula.news7.R.id.menu_mark_all_read);
        MenuItem menuItemDeleteAll = menu.findItem(com.formula.news7.R.id.menu_delete_all);
        MenuItem menuItemDeleteAllRead = menu.findItem(com.formula.news7.R.id.menu_deleteallread);
        MenuItem menuItemSortBy = menu.findItem(com.formula.news7.R.id.menu_sortby);
        MenuItem menuItemLayout = menu.findItem(com.formula.news7.R.id.menu_layout);

        // For previews, every listed action except the layout switcher is hidden; the layout item
        // keeps whatever visibility it already had.
        if (displayType == DisplayType.Preview) {
            menuItemShow.setVisible(false);
            menuItemHide.setVisible(false);
            menuItemSearch.setVisible(false);

            menuItemMarkAllRead.setVisible(false);
            menuItemDeleteAll.setVisible(false);
            menuItemDeleteAllRead.setVisible(false);
            menuItemSortBy.setVisible(false);
            menuItemUnsubscribe.setVisible(false);
        } else {
            menuItemShow.setEnabled(true);
            menuItemHide.setEnabled(true);

            // Only the opposite of the current hide-read preference is offered. When metadata
            // forbids hiding read items, both entries are hidden.
            if (appContext.preferences.isHideRead()) {
                menuItemShow.setVisible(true);
                menuItemHide.setVisible(false);
            } else {
                menuItemShow.setVisible(false);
                menuItemHide.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                menuItemShow.setVisible(false);
                menuItemHide.setVisible(false);
            }

            // The app-wide delete flag removes both bulk delete entries; the per-feed flags are
            // checked later, inside BulkDeleteTask.
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                menuItemDeleteAll.setVisible(false);
                menuItemDeleteAllRead.setVisible(false);
            }

            menuItemUnsubscribe.setVisible(false);

            // onLayoutChanged writes the chosen layout into currentModule, so the switcher appears
            // only when moduleId is set and metadata allows switching.
            menuItemLayout.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuItemLayout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Acts only when the state changes. An upward scroll hides the navigation and tells the
        // media manager; a downward scroll shows it again; a repeat in the same direction does
        // nothing.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isNavigationShown()) {
                mainActivity.hideNavigation(null);
                appContext.mediaManager.onScrollUp();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isNavigationShown()) {
                mainActivity.showNavigation(null);
                appContext.mediaManager.onScrollDown();
            }
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {

        try {
            // Broadcasts reload the first page only while the fragment is visible. A hidden list
            // catches up on item states through reloadPending on its next resume.
            if (this.isVisible()) {
                loadFirstPage();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onTabSelected() {
        mainActivity.handleTabSelected();
    }

    //endregion

    //region Menu & SearchView
    public final void setupSearchView() {
        // Alignment follows the view start and text direction follows the locale, so in
        // right-to-left locales the query is laid out from the right.
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(com.formula.news7.R.string.search));
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // When the search service is available, the activity's searchable configuration is
        // attached, which supplies the recent-suggestions source.
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        // The listeners are set last and all point to this fragment.
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Saves the query with the recent-suggestions provider, whose authority is the package
        // name plus .suggestion.provider, before the results open.
        new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery(query, null);

        // Open the search results in a new list fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // A new list instance shows the results. It replaces whatever holds main_content_frame
        // under the tag ContentFrameFragment, and addToBackStack lets Back return to this list.
        Fragment fragment = new ArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        // The All list has no module; the results list then reads ModuleId as 0.
        if (moduleId != null)
            bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        // The results list is retained. After a configuration change it still has feedAdapter and
        // takes the reuse branch in onActivityCreated.
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(com.formula.news7.R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // Collapses the search field on the list being left, after the transaction is committed.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves each keystroke to the SearchView's default suggestion handling.
        return false;
    }

    public final String getSuggestionText(int position) {
        // Reads the first text column of the suggestion row at the given position from the
        // SearchView's cursor adapter.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        // With submit true, the SearchView calls onQueryTextSubmit with the suggestion, which
        // saves it again and opens the results list.
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close behavior of clearing the query and
        // iconifying.
        return false;
    }

    public boolean k() {
        return false;
    }

    //endregion

    //region Listeners
    @Override
    public void onRefresh() {
        // The spinner is turned off after one second however the load goes; RefreshTask's
        // stopRefreshingNow may already have turned it off earlier.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        loadFirstPage();

        // For a single-feed module, only that module is synced through syncModule. Otherwise a
        // full sync starts unless one is already running, in which case only the toast is shown.
        if (displayType != DisplayType.Preview) {
            if (currentModule != null && currentModule.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getSyncingCount() == 0) {
                    Toast.makeText(appContext, com.formula.news7.R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, com.formula.news7.R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onLayoutChanged(String newLayout) {
        // Stores the chosen layout on the module object, which insertPlaceholders and updateLayout
        // read just below.
        currentModule.setLayout(newLayout);

        List<FeedItem> existingItems = feedAdapter.getItems();
        if (appContext.liteMode) {
            // Do nothing
        } else {
            // In full mode the placeholders are re-spaced for the new layout's columns and step,
            // then the header is restored at index 0. In lite mode the list is used as it is.
            insertPlaceholders(existingItems, true, false);
            existingItems.add(0, null);
        }

        // Both the adapter and the layout manager are dropped, so updateLayout builds a new
        // adapter with the new item layouts and, because init is true, a new GridLayoutManager.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        updateLayout(true, existingItems, false, true);

        if (feedAdapter.getItemCount() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final int selectItem(int position) {
        // Identity mapping from a raw position to an adapter position; every caller uses the
        // result as the adapter index.
        return position;
    }

    public final void onItemClick(int position) {
        // The listener receives the adapter's own list, nulls included, together with the query
        // context, pageIndex, allLoaded and the clicked adapter position.
        listener.showFeedItems(this.feedAdapter.getItems(), currentModule, displayType, searchTerm, pageIndex, allLoaded, position, moduleId);
    }

    public final void showItemMenu(final int position) {
        // No menu is shown without a module or for previews. A long press on the header or a
        // placeholder finds a null item and also shows nothing.
        if (currentModule == null)
            return;

        if (displayType == DisplayType.Preview) {
            return;
        }

        selectItem(position);
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataModuleFeed = this.appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int style = 0;
        if (appContext.themeManager.isDarkTheme()) {
            style = com.formula.news7.R.style.BottomSheetDialogDark;
        } else {
            style = com.formula.news7.R.style.BottomSheetDialogLight;
        }

        // The sheet style follows the theme, and the same dark flag is passed on to MenuSheetView.
        final MenuBottomSheetDialog sheet = new MenuBottomSheetDialog(getActivity(), style);

        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST,
                null,
                new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every click closes the sheet first. Toggle played, pause and any
                        // unhandled id reach the final return true, so every click is consumed.
                        if (sheet.isShowing())
                            sheet.dismiss();

                        if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_star) {
                            toggleStarInBackground(position);
                            return true;
                        }
                        if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_read) {
                            toggleReadInBackground(position);
                            return true;
                        }
                        if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_goto_channel) {
                            openChannel(position);
                            return true;
                        }
                        if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_toggle_played) {
                            togglePlayedInBackground(position);
                        } else if (item.getItemId() == com.formula.news7.R.id.feeditem_context_menu_delete) {
                            deleteItem(position);
                            return true;
                        } else if (item.getItemId() == com.formula.news7.R.id.menu_media_download) {
                            downloadMedia(position);
                            return true;
                        } else if (item.getItemId() == com.formula.news7.R.id.menu_delete) {
                            // Download controls go through the media manager. refreshItem then
                            // redraws the row, and the one-second poll shows later progress.
                            appContext.mediaManager.removeDownload(feedItem);
                            feedAdapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == com.formula.news7.R.id.menu_resume) {
                            appContext.mediaManager.resumeDownload(feedItem);
                            feedAdapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == com.formula.news7.R.id.menu_pause) {
                            appContext.mediaManager.pauseDownload(feedItem);
                            feedAdapter.refreshItem(feedItem);
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());

        // Ids collected here are left out when MenuSheetView inflates feeditem_context_menu; the
        // same id may be added more than once.
        ArrayList<Integer> skippedId = new ArrayList<Integer>();

        // Delete is dropped only when the feed has a metadata entry and either that entry or the
        // app-wide setting forbids it. A feed without metadata keeps delete even when the app-wide
        // flag is off.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            skippedId.add(com.formula.news7.R.id.feeditem_context_menu_delete);
        }
        // Go-to-channel is kept only in FeedQuery and FeedGroup modules; the empty branch is the
        // keep path.
        if (currentModule.getType().equals("FeedQuery") || currentModule.getType().equals("FeedGroup")) {
        } else {
            skippedId.add(com.formula.news7.R.id.feeditem_context_menu_goto_channel);
        }

        boolean isDownloadExist = true;

        // With an enclosure, the download tracker decides. Without a download, resume, pause and
        // delete are dropped. With one, the download action is dropped and the others depend on
        // the state. If the download manager singleton is absent, the method returns and no sheet
        // is shown.
        if (feedItem.getEnclosureLink() != null) {
            // Check exists downloadd
            if (ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download exoDownload = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (exoDownload == null) {
                isDownloadExist = false;
                skippedId.add(com.formula.news7.R.id.menu_resume);
                skippedId.add(com.formula.news7.R.id.menu_pause);
                skippedId.add(com.formula.news7.R.id.menu_delete);

            } else {
                skippedId.add(com.formula.news7.R.id.menu_media_download);

                // Examples: a downloading item keeps pause and delete; a failed, stopped or queued
                // one keeps resume and delete; a completed one keeps only delete; any other state
                // keeps all three.
                if (exoDownload.state == Download.STATE_DOWNLOADING) {
                    skippedId.add(com.formula.news7.R.id.menu_resume);
                }
                if (exoDownload.state == Download.STATE_FAILED || exoDownload.state == Download.STATE_STOPPED || exoDownload.state == Download.STATE_QUEUED) {
                    skippedId.add(com.formula.news7.R.id.menu_pause);
                }
                if (exoDownload.state == Download.STATE_COMPLETED) {
                    skippedId.add(com.formula.news7.R.id.menu_resume);
                    skippedId.add(com.formula.news7.R.id.menu_pause);
                }
            }
        } else {
            // An item without an enclosure loses every media entry, toggle played included.
            skippedId.add(com.formula.news7.R.id.menu_resume);
            skippedId.add(com.formula.news7.R.id.menu_pause);
            skippedId.add(com.formula.news7.R.id.menu_delete);
            skippedId.add(com.formula.news7.R.id.menu_media_download);

            // Disable play media
            skippedId.add(com.formula.news7.R.id.feeditem_context_menu_toggle_played);
        }

        // A second lookup recomputes isDownloadExist alone. It ends true with no enclosure or with
        // an existing download, and then menu_download is dropped, so that entry appears only for
        // an enclosure not yet downloaded.
        if (feedItem.getEnclosureLink() != null) {
            // Check exists downloadd
            if (ExoDownLoadManger.getSingle() == null)
                return;

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download exoDownload = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (exoDownload == null) {
                isDownloadExist = false;
            } else {
                isDownloadExist = true;
            }
        } else {
            isDownloadExist = true;
        }

        if (isDownloadExist) {
            skippedId.add(com.formula.news7.R.id.menu_download);
        }

        // When the app disallows podcast downloads, all four download controls are removed
        // whatever the state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            skippedId.add(com.formula.news7.R.id.menu_resume);
            skippedId.add(com.formula.news7.R.id.menu_pause);
            skippedId.add(com.formula.news7.R.id.menu_delete);
            skippedId.add(com.formula.news7.R.id.menu_media_download);
        }

        menuView.inflateMenu(com.formula.news7.R.menu.feeditem_context_menu, skippedId);

        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(com.formula.news7.R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(com.formula.news7.R.drawable.menu_bottom_sheet_light);
        }

        // On show, the sheet expands fully and skips the collapsed state, so the whole menu is
        // visible at once and dragging down hides it.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                FrameLayout bottomSheet = d.findViewById(com.formula.news7.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        sheet.setContentView(menuView);
        // Touching outside the sheet or pressing Back dismisses it.
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    public final void showLayoutDialog() {
        // The picker gets the moduleId, the module object and this fragment as its listener, and
        // the choice comes back through onLayoutChanged. The dismiss listener is set after show
        // and does nothing.
        LayoutSelectFragment layoutSelectFragment = LayoutSelectFragment.newInstance();
        layoutSelectFragment.moduleId = moduleId;
        layoutSelectFragment.module = currentModule;
        layoutSelectFragment.listener = this;

        layoutSelectFragment.show(getActivity().getSupportFragmentManager(), "layoutSelectFragment");
        layoutSelectFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }
    //endregion

    /**
     * Inserts null placeholders into the list at regular intervals, so that items line up
     * correctly when the adapter shows multiple columns.
     *
     * @param feedItems
     */
    public final void insertPlaceholders(List<FeedItem> feedItems, boolean atLast, boolean loadMore) {
        // atLast means a full re-spacing: every existing null, including the header at index 0, is
        // removed first, and the caller re-adds the header afterwards.
        if (atLast) {
            for (Iterator<FeedItem> iterator = feedItems.iterator(); iterator.hasNext(); ) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }
        // Defaults used when there is no module or no layout name matches: one base column, and a
        // placeholder after every 10 items.
        int columns = 1;
        int step = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width in dp: for example, 1080 pixels at density 2.625 gives about 411 dp.
        float logicalDensity = getResources().getDisplayMetrics().density;
        // Divide the width in pixels by the device's density to get the dp
        float dpWidth = metrics.widthPixels / logicalDensity;

        if (getActivity() != null) {
            int mMinItemWidth = 640;
            // The base column count is 2 when the width reaches 640 + 20 + 2 × marginPx dp,
            // otherwise 1. The 960 test also yields 2 and can pass only when the first one has, so
            // it never changes the result. With marginPx 0, 411 dp gives 1 and 800 dp gives 2.
            columns = dpWidth >= (mMinItemWidth + 20 + marginPx * 2) ? 2 : 1;

            mMinItemWidth = 960;
            columns = dpWidth >= (mMinItemWidth + 20 + marginPx * 2) ? 2 : columns;
        }

        if (currentModule != null) {
            // A module without a layout takes the default layout from preferences and keeps it,
            // because setLayout writes into the module object.
            if (TextUtils.isEmpty(currentModule.getLayout())) {
                currentModule.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (currentModule.getLayout().equals("GRID") || currentModule.getLayout().equals("GRID_COMPACT")
                    || currentModule.getLayout().equals("TILE")) {
                // Grid-like layouts: GRID and GRID_COMPACT use 3 columns per base column and a
                // step of 15 per base column; TILE uses 2 per base column and a step of 10 per
                // base column. With base 1, GRID gives columns 3 and step 15; TILE gives columns 2
                // and step 10.
                step = columns * 3 * 5;

                if (currentModule.getLayout().equals("TILE")) {
                    columns = 2 * columns;
                    step = columns * 5;
                } else {
                    columns = 3 * columns;
                }

            } else if (currentModule.getLayout().equals("CARD_MAGAZINE") || currentModule.getLayout().equals("CARD_MAGAZINE_X2")
                    || currentModule.getLayout().equals("CARD_MAGAZINE_X3") || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine layouts: X2 and X3 multiply the base columns by 2 or 3 and set the step
                // to 5 per resulting column; the plain and FLAT variants keep the base columns and
                // a step of 10. With base 1, CARD_MAGAZINE_X3 gives columns 3 and step 15.
                if (currentModule.getLayout().contains("FLAT")) {
                    if (currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = 2 * columns;
                        step = 5 * columns;
                    } else if (currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = 3 * columns;
                        step = 5 * columns;
                    } else {
                        step = 10;
                    }
                } else {
                    if (currentModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = 2 * columns;
                        step = 5 * columns;
                    } else if (currentModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = 3 * columns;
                        step = 5 * columns;
                    } else {
                        step = 10;
                    }
                }
            }
        }

        // A load-more page continues the spacing already in the adapter. Example: GRID with
        // columns 3, step 15 and an adapter of 33 entries (header, 30 rows, 2 placeholders): rest
        // = (33 − 3 − 2) % 16 = 12, so the first new placeholder goes at page index 15 − 12 = 3.
        // That is adapter index 36, exactly 16 after the previous placeholder at 20.
        if (loadMore && !atLast) {
            int rest = (feedAdapter.getItems().size() - columns - 2) % (step + 1);
            if (feedItems != null) {
                int position = step - rest;
                while (position <= feedItems.size()) {
                    feedItems.add(position, null);
                    position += step + 1;
                }
            }
        } else {
            // For a first page or a full re-spacing, the first placeholder goes at index columns,
            // then one every step + 1. Example: 30 rows in GRID with columns 3 and step 15 get
            // nulls at 3 and 19, with 15 rows between them; the next position, 35, is past the
            // size of 32 and the loop ends. The header added later shifts these nulls to 4 and 20.
            if (feedItems != null) {
                int position = columns;
                while (position <= feedItems.size()) {
                    feedItems.add(position, null);
                    position += step + 1;
                }
            }
        }
    }

    public void loadFirstPage() {
        try {
            // At most one RefreshTask runs at a time. A call made while one is running is dropped,
            // not queued; the running task clears refreshTask when it finishes.
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void syncItemStates() {
        try {
            // Same single-run rule for ReloadTask, which refreshes the states of the items already
            // shown instead of re-querying the page.
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                reloadTask = new ReloadTask();
                reloadTask.execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Picks item layouts, margin and column count from the module's layout name. It builds a new
     * FeedItemAdapter from existingItems only when initAdapter is set, and a new GridLayoutManager
     * with listeners when none is attached or init is set. Each named layout branch returns after
     * its setup. saveScroll asks scrollToSavedItem to restore scrollToFeedItemId.
     */
    public final void updateLayout(boolean initAdapter, List<FeedItem> existingItems, boolean saveScroll, boolean init) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = getResources().getDisplayMetrics().density;
        // Divide the width in pixels by the device's density to get the dp
        float dpWidth = metrics.widthPixels / logicalDensity;
        // Same base column rule as in insertPlaceholders. The two must agree, because the
        // placeholders are spaced for the columns built here.
        int columns = 1;

        if (getActivity() != null) {
            int mMinItemWidth = 640;
            columns = dpWidth >= (mMinItemWidth + 20 + marginPx * 2) ? 2 : 1;

            mMinItemWidth = 960;
            columns = dpWidth >= (mMinItemWidth + 20 + marginPx * 2) ? 2 : columns;
        }

        if (currentModule != null) {
            if (TextUtils.isEmpty(currentModule.getLayout())) {
                currentModule.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid layout
            if (currentModule.getLayout().equals("GRID") || currentModule.getLayout().equals("GRID_COMPACT") || currentModule.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_light);
                }

                int layoutResId = 0;
                int layoutResId3thumb = -1;
                // GRID and GRID_COMPACT triple the base columns and TILE doubles them, the same
                // multipliers insertPlaceholders uses for spacing.
                int mColumnMultiplier = 3;

                int mMargin = ScreenUtils.dpToPx(appContext, 6f);
                boolean mShowGif = true;

                if (currentModule.getLayout().equals("GRID_COMPACT")) {
                    layoutResId = com.formula.news7.R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (currentModule.getLayout().equals("TILE")) {
                    mColumnMultiplier = 2;
                    layoutResId = com.formula.news7.R.layout.feeditem_tile_item_classic_simple;
                } else {
                    layoutResId = com.formula.news7.R.layout.feeditem_grid_item_classic_simple;
                }

                columns = mColumnMultiplier * columns;

                if (initAdapter) {
                    // The adapter receives columns + 1; with one base column, GRID passes 4.
                    feedAdapter = new FeedItemAdapter(appContext, existingItems, currentModule, feedsById, modulesById, layoutResId, layoutResId3thumb,
                            mMargin, mShowGif, false, currentModule.getLayout(), mainActivity.getAdapterConfig(), columns + 1);

                    // Stable ids are off, so RecyclerView matches rows by position when items
                    // change.
                    feedAdapter.setHasStableIds(false);
                }

                // A layout manager is built only when none is attached or init forces it.
                // onConfigurationChanged and onLayoutChanged clear the manager first so that this
                // branch runs.
                if (recyclerView.getLayoutManager() == null || init) {
                    GridLayoutManager grid = new GridLayoutManager(appContext, columns);

                    int maxSpanCount = columns;

                    // maxSpanCount is captured when the manager is built, so full-row view types
                    // keep this width until a new manager is made. With no adapter, every position
                    // takes one cell.
                    grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) return 1;
                            // These view types span the full row
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return maxSpanCount;
                                default:
                                    return 1;
                            }

                        }
                    });

                    // The saved position is restored once, before the manager is attached, then
                    // cleared so the next rebuild starts without it.
                    if (listState != null) {
                        grid.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(grid);

                    // setupScrollListener reads the layout manager just attached, so it must come
                    // after setLayoutManager. Decorations and click listeners are then reset for
                    // the new manager.
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (saveScroll) {
                        // Passes the column count as positionsBack, for example 3 for GRID with
                        // one base column.
                        scrollToSavedItem(columns);
                    }
                }
                return;

            } else if (currentModule.getLayout().equals("LIST") || currentModule.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_dark);
                } else {
                    // In the light theme the list layouts use the card background color instead of
                    // the main background.
                    getView().setBackgroundResource(com.formula.news7.R.color.card_background_light);
                }

                int layoutResId = 0;
                int layoutResId3thumb = 0;
                int mColumnMultiplier = 1;

                int mMargin = ScreenUtils.dpToPx(appContext, 4f);
                boolean mShowGif = false;
                boolean isShortContent = true;
                // LIST_RICH uses the rich_ex item layout and LIST the plain rich one. Both share
                // the three-thumbnail variant and keep one column per base column.
                if (currentModule.getLayout().equals("LIST_RICH"))
                    layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_rich_ex;
                else
                    layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_rich;

                layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_rich_3thumb;
                columns = mColumnMultiplier * columns;

                if (initAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, existingItems, currentModule, feedsById, modulesById, layoutResId, layoutResId3thumb,
                            mMargin, mShowGif, isShortContent, currentModule.getLayout(), mainActivity.getAdapterConfig(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || init) {
                    GridLayoutManager grid = new GridLayoutManager(appContext, columns);
                    int maxSpanCount = columns;
                    grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) return 1;
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return maxSpanCount;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        grid.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(grid);

                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();


                    if (saveScroll) {
                        // LIST restores the saved item without stepping back; the magazine, flat
                        // and default branches step back one position.
                        scrollToSavedItem(0);
                    }
                }
                return;

            } else if (currentModule.getLayout().equals("CARD_MAGAZINE") || currentModule.getLayout().equals("CARD_MAGAZINE_X2")
                    || currentModule.getLayout().equals("CARD_MAGAZINE_X3")  || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_light);
                }

                int layoutResId = 0;
                int layoutResId3thumb = -1;
                int mColumnMultiplier = 1;

                int mMargin = ScreenUtils.dpToPx(appContext, 4f);
                boolean mShowGif = false;

                // FLAT variants use the flat card layouts, the others the raised card ones. X2 and
                // X3 multiply the columns by 2 or 3, and each variant uses one item layout for
                // both layout slots.
                if (currentModule.getLayout().contains("FLAT")) {
                    if (currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        mColumnMultiplier = 2;
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (currentModule.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        mColumnMultiplier = 3;
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (currentModule.getLayout().equals("CARD_MAGAZINE_X2")) {
                        mColumnMultiplier = 2;
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (currentModule.getLayout().equals("CARD_MAGAZINE_X3")) {
                        mColumnMultiplier = 3;
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                columns = mColumnMultiplier * columns;

                if (initAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, existingItems, currentModule, feedsById, modulesById, layoutResId, layoutResId3thumb,
                            mMargin, mShowGif, false, currentModule.getLayout(), mainActivity.getAdapterConfig(), columns + 1);

                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || init) {
                    GridLayoutManager grid = new GridLayoutManager(appContext, columns);
                    int maxSpanCount = columns;

                    grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) return 1;
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return maxSpanCount;
                                default:
                                    return 1;
                            }

                        }
                    });

                    if (listState != null) {
                        grid.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(grid);

                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();


                    if (saveScroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;

            } else if (currentModule.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(com.formula.news7.R.color.main_background_light);
                }

                int layoutResId = 0;
                int layoutResId3thumb = 0;
                int mColumnMultiplier = 1;

                int mMargin = ScreenUtils.dpToPx(appContext, 4f);
                boolean mShowGif = false;
                boolean isShortContent = false;
                // CARD_FLAT uses the stroked flat card with its own three-thumbnail layout and
                // passes isShortContent false.
                layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_nice_flat_stroke;
                layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                columns = mColumnMultiplier * columns;
                if (initAdapter) {
                    feedAdapter = new FeedItemAdapter(appContext, existingItems, currentModule, feedsById, modulesById, layoutResId, layoutResId3thumb,
                            mMargin, mShowGif, isShortContent, currentModule.getLayout(), mainActivity.getAdapterConfig(), columns + 1);
                    feedAdapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || init) {
                    GridLayoutManager grid = new GridLayoutManager(appContext, columns);
                    int maxSpanCount = columns;
                    grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) return 1;
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return maxSpanCount;
                                default:
                                    return 1;
                            }

                        }
                    });
                    if (listState != null) {
                        grid.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(grid);

                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemListeners();

                    if (saveScroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }

        //Normal layout
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(com.formula.news7.R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(com.formula.news7.R.color.main_background_light);
        }

        // Default path, reached with no module or with a layout name that no branch above matches.
        // It keeps the base columns, uses the nice list item layouts with GIFs off, and tells the
        // adapter LIST when there is no module.
        int layoutResId = 0;
        int layoutResId3thumb = 0;

        int mMargin = ScreenUtils.dpToPx(appContext, 4f);
        boolean isShortContent = true;

        layoutResId = com.formula.news7.R.layout.feeditem_list_item_classic_nice;
        layoutResId3thumb = com.formula.news7.R.layout.feeditem_list_item_classic_nice_3thumb;

        if (initAdapter) {
            feedAdapter = new FeedItemAdapter(appContext, existingItems, currentModule, feedsById, modulesById, layoutResId, layoutResId3thumb,
                    mMargin, false, isShortContent, currentModule != null ? currentModule.getLayout() : "LIST", mainActivity.getAdapterConfig(), columns + 1);
            feedAdapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || init) {
            GridLayoutManager grid = new GridLayoutManager(appContext, columns);
            int maxSpanCount = columns;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (feedAdapter == null) return 1;
                    switch (feedAdapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            return maxSpanCount;
                        default:
                            return 1;
                    }

                }
            });
            if (listState != null) {
                grid.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(grid);

            setupScrollListener();
            clearItemDecorations();
            getToolbarOffset();
            setItemListeners();

            if (saveScroll) {
                scrollToSavedItem(1);
            }
        }
    }

    public final void setItemListeners() {
        // A tap opens the item pager through onItemClick. A long press shows the bottom-sheet menu
        // and returns true, so no tap follows it.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> onItemClick(position));

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((rv, position, v) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Scrolls to the item whose id is scrollToFeedItemId, moved back by positionsBack
     * positions. The loop does not stop at a match, so the last match wins. finally clears the id,
     * so a saved position is used at most once, even when the lookup fails.
     */
    public final void scrollToSavedItem(int positionsBack) {
        try {
            if (scrollToFeedItemId != null && feedAdapter != null) {
                // search scrolled item
                for (int p = 0; p < feedAdapter.getItemCount(); p++) {
                    FeedItem feedItem = feedAdapter.getItem(p);
                    if (feedItem != null && feedItem.getFeedItemId().equals(scrollToFeedItemId)) {
                        // Example: a saved item at adapter position 10, in a GRID with columns 3,
                        // scrolls to position 7.
                        recyclerView.getLayoutManager().scrollToPosition(p - positionsBack);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            scrollToFeedItemId = null;
        }
    }

    public final void clearItemDecorations() {
        // Removing index 0 until the count reaches zero clears every decoration, however many
        // earlier rebuilds added.
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * The running or last started RefreshTask. loadFirstPage checks it, and
     * RefreshTask.onPostExecute clears it.
     */
    public RefreshTask refreshTask;

    public final FeedItem getFeedItem(int position) {
        // Returns null for the header and for placeholders; callers treat null as no item.
        return feedAdapter.getItem(position);
    }

    public final void toggleReadInBackground(int position) {
        try {
            // Each toggle runs its work on a BackgroundTask. This try catches only a failure to
            // start the task; the tasks log their own failures.
            new ReadTask(position).execute();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void toggleStarInBackground(int position) {
        try {
            new StarTask(position).execute();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void togglePlayedInBackground(int position) {
        try {
            new PlayTask(position).execute();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void openChannel(int position) {
        // Unlike the toggle methods, starting this task is not wrapped in a try.
        new OpenChannelTask(position).execute();
    }

    public void deleteItem(final int position) {
        // The deleted flag is set on the item right away, so a second delete request for the same
        // item starts no second task.
        final FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) {
            return;
        }

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    public void confirmMarkAllRead() {
        try {
            // Only the positive button starts ClearItemsTask. When the confirm preference is off,
            // the task starts at once without a dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new ClearItemsTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(com.formula.news7.R.string.confirm_message).setPositiveButton(getString(com.formula.news7.R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(com.formula.news7.R.string.cancel), dialogClickListener).show();
            } else {
                new ClearItemsTask().execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * readonly true deletes only read items: it reaches BulkDeleteTask as unreadOnly, where true
     * skips every unread item. Starred items, and items of feeds whose metadata forbids deletion,
     * are kept in both modes, and the task offers undo.
     */
    public void confirmDeleteAll(final boolean readonly) {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(com.formula.news7.R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(com.formula.news7.R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(com.formula.news7.R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new BulkDeleteTask(null, true, readonly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(com.formula.news7.R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }
            );
            sweetAlertDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(com.formula.news7.R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.preferences.setSortOrder(which);
                            // Reset adapter
                            feedAdapter = null;
                            recyclerView.setAdapter(null);
                            loadFirstPage();
                            dialog.dismiss();
                        }
                    }).show();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(com.formula.news7.R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(com.formula.news7.R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(com.formula.news7.R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Only the confirm button starts UnsubscribeTask, which pops the back stack
                    // when it finishes.
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(com.formula.news7.R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }
            );
            sweetAlertDialog.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void startRefreshing() {
        // The spinner appears only if a task is still pending 500 ms later, so quick actions never
        // flash it. Example: a ReadTask that finishes in 100 ms calls stopRefreshingNow, which
        // zeroes the count before the delayed check runs.
        pendingRefreshes++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0)
                    swipeRefreshLayout.setRefreshing(true);
            }
        }, 500);
    }

    public final void stopRefreshingNow() {
        // Zeroes the count instead of decrementing it. One finished task therefore stops the
        // spinner even while others run, and a delayed start still queued will not show it. The
        // hide itself also waits 500 ms.
        pendingRefreshes = 0;
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
        }, 500);
    }

    public int getToolbarOffset() {
        // Offset for the spinner: 48 dp in landscape and 56 dp otherwise, plus 46 dp when there is
        // a parent fragment. Example: a nested portrait list gets 102 dp, converted to pixels by
        // DisplayUtils.dpToPx.
        int toolbarOffset = 0;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                toolbarOffset = DisplayUtils.dpToPx(appContext, 48 + 46);
            } else {
                toolbarOffset = DisplayUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                toolbarOffset = DisplayUtils.dpToPx(appContext, 56 + 46);
            } else {
                toolbarOffset = DisplayUtils.dpToPx(appContext, 56);
            }
        }

        return toolbarOffset;
    }

    public void updateTitle() {
        try {
            // Sets the title only after onResume has found the app bar search view. The search
            // term comes first, then the preview title, then the module name resolved through
            // TextResolver; with none of them the title is left as it was.
            if (searchTextView != null)
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (currentModule != null) {
                    String moduleName = TextResolver.resolve(appContext, currentModule.getName());
                    mainActivity.setToolbarTitle(moduleName);
                }

        } catch (Exception ex) {
            // An exception without a message is dropped silently; any other is logged.
            if (ex.getMessage() != null)
                Logger.error(ex);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class BulkDeleteTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public List<FeedItem> selectedItems;
        public final boolean showUndo;
        /**
         * When true, the filter loop keeps only read items.
         */
        public boolean unreadOnly;
        public int deletedCount = 0;
        /**
         * True when the caller passes a selection, as the undo action does. doInBackground then
         * skips the query and the filters and sends that list straight to deleteFeedItems.
         */
        public boolean hasSelection;

        /**
         * A null selection means query everything the current list shows. A given list is used as
         * it is, and it is also the list a later undo works on.
         */
        public BulkDeleteTask(List<FeedItem> selectedItems, boolean showUndo, boolean unreadOnly) {
            this.showUndo = showUndo;
            if (selectedItems == null) {
                this.selectedItems = new ArrayList<FeedItem>();
                this.unreadOnly = unreadOnly;
                this.hasSelection = false;
            } else {
                this.selectedItems = selectedItems;
                this.unreadOnly = unreadOnly;
                this.hasSelection = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                startRefreshing();

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasSelection) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // Each query uses a 50000-row limit from offset 0, so a bulk delete
                            // covers far more than the loaded pages. The per-DisplayType choice
                            // matches RefreshTask.
                            items = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case All:
                            items = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getFeedQueryItems(currentModule, 50000, 0);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroup = new Gson().fromJson(currentModule.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(feedGroup, 50000, 0);
                            }
                            break;
                        default:
                            break;
                    }


                    // Filter un-read
                    // Filter stared
                    for (FeedItem feedItem : items) {
                        // Filter rules: with unreadOnly, unread items are skipped; starred items
                        // are always skipped; an item is selected only if its feed has no metadata
                        // entry or that entry allows deletion. Example: a read, unstarred item
                        // from a feed with IsAllowDelete false is left out.
                        if (unreadOnly) {
                            if (!feedItem.getIsRead()) continue;
                        }
                        if (feedItem.getIsStar()) continue;

                        MetadataModuleFeed mfeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                        if (mfeed == null || mfeed.IsAllowDelete) {
                            selectedItems.add(feedItem);
                        }
                    }
                }

                if (selectedItems != null) {
                    // deleteFeedItems receives showUndo; the undo action later calls it again with
                    // false on the same items.
                    deletedCount = appContext.database.deleteFeedItems(selectedItems, showUndo);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // With undo: reload the page, stop the spinner, refresh unread counts, and show a
                // 6000 ms snackbar with the deleted count. Its Undo starts another BulkDeleteTask
                // on the same selectedItems with showUndo false, which only reloads when it
                // finishes.
                if (showUndo) {
                    loadFirstPage();
                    stopRefreshingNow();

                    mainActivity.refreshUnreadCounts();

                    Snackbar snackBar = Snackbar.make(getActivity().findViewById(com.formula.news7.R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(com.formula.news7.R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackBar);
                    snackBar.setAction(com.formula.news7.R.string.undo, v -> {
                        new BulkDeleteTask(selectedItems, false, unreadOnly).execute();
                    });
                    snackBar.show();

                    mainActivity.refreshState();

                } else {
                    loadFirstPage();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ClearItemsTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read as a whole in the database.
                // FeedQuery modules run the stored query of the first MetadataModuleFeedSql whose
                // module matches both Id and Guid. Any other type, and the All and Search lists,
                // which have no module, mark only the items currently loaded in the adapter.
                if (currentModule != null && (currentModule.getType().equals("Feed") || currentModule.getType().equals("Media") || currentModule.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);

                } else if (currentModule != null && currentModule.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(currentModule.getGuid())) {
                                appContext.database.markReadByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    appContext.database.markFeedItemsRead(feedAdapter.getItems());
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Even when the database step failed (it is caught and logged in doInBackground), an
            // attached fragment still reloads and refreshes the unread counts.
            if (!isAdded()) {
                return;
            }
            loadFirstPage();
            stopRefreshingNow();
            mainActivity.refreshUnreadCounts();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {

        /**
         * Built in doInBackground and handed to the adapter in onPostExecute. It holds the header
         * null at index 0, followed by the rows and placeholders.
         */
        public List<FeedItem> results;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Hides the empty view while loading; onPostExecute decides again once the data is in.
            emptyView.setVisibility(View.GONE);

            startRefreshing();

            // Paging restarts here: with pageIndex 0, every query below asks for exactly pageSize
            // rows.
            pageIndex = 0;
            allLoaded = false;

            if (scrollListener != null) {
                scrollListener.reset();
            }

            // Keeps the current depth on refresh. An adapter holding 130 entries, header and
            // placeholders counted, reloads 130 rows, while 50 or fewer entries reload 50.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                pageSize = feedAdapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // The module table is rebuilt first, so currentModule is resolved by moduleId
                // before the FeedQuery and FeedGroup queries read it.
                List<com.appyet.data.Module> modules = appContext.database.getModules();
                if (modulesById == null)
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                if (moduleId != null) {
                    currentModule = modulesById.get(moduleId);
                } else {
                    currentModule = null;
                }

                List<Feed> dbFeeds = appContext.database.getFeeds();
                appContext.feedCache.feeds = dbFeeds;
                if (feedsById == null)
                    feedsById = new Hashtable<Long, Feed>();
                // The shared metadata lookup is cleared and refilled on every refresh. Each feed
                // gets the first MetadataModuleFeed whose Guid equals its own; feeds without a
                // match get no entry, which the delete checks treat as deletable.
                if (appContext.feedCache.metadataFeedsById == null) {
                    appContext.feedCache.metadataFeedsById = new Hashtable<>();
                } else {
                    appContext.feedCache.metadataFeedsById.clear();
                }

                if (dbFeeds != null) {
                    for (Feed feed : dbFeeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed mfeed : appContext.metadata.MetadataModuleFeeds) {
                            if (mfeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), mfeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // Publishes this fragment's table as the shared cache table, so the cache and this
                // list hold the same Hashtable object.
                appContext.feedCache.feedsById = feedsById;

                // Each DisplayType maps to one query with a limit of pageSize × (pageIndex + 1)
                // from offset 0. Download limits items with an enclosure to the ids from
                // getDownloadedFeedIdList.
                switch (displayType) {
                    case Module:
                    case Media:
                        results = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case All:
                        results = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        results = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        results = appContext.feedCache.getFeedQueryItems(currentModule, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        results = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);

                        try {
                            // A preview parses the link live: RSS first, then Atom, then RDF. Each
                            // later parser runs only if the previous one returned null or Failed,
                            // and the feed type is set to whichever parser succeeded.
                            ParseResult result = new RssParser(appContext).parse(previewFeed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null && result.getFeed().getFeedItems() != null) {
                                // NoChange, and a missing or failed result, both return at once.
                                // That skips the empty-list fallback, the placeholders and the
                                // header below.
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                } else {
                                    results = result.getFeed().getFeedItems();
                                    // The preview gets a blank module and a synthetic feed with id
                                    // -1, registered in the shared feed cache under that id.
                                    currentModule = new com.appyet.data.Module();

                                    Feed feed = new Feed();
                                    feed.setFeedId(-1L);
                                    feed.setLink(previewLink);
                                    feed.setTitle(previewTitle);
                                    if (previewImages != null && previewImages.size() > 0) {
                                        feed.setImageLink(previewImages.get(0));
                                    }
                                    appContext.feedCache.feedsById.put(feed.getFeedId(), feed);

                                    // Parsed items get sequential ids 0, 1, 2 and so on in feed
                                    // order, and point at the synthetic feed, before the sync
                                    // manager prepares them one by one and then as a list.
                                    long i = 0;
                                    for (FeedItem feeditem : results) {
                                        feeditem.setFeed(feed);
                                        feeditem.setFeedItemId(i);
                                        appContext.syncManager.prepareFeedItem(feed, feeditem);
                                        i++;
                                    }

                                    appContext.syncManager.prepareFeedItems(results, false);
                                    break;
                                }
                            } else {
                                return null;
                            }

                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroup = new Gson().fromJson(currentModule.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                            results = appContext.database.getFeedGroupItems(feedGroup, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    default:
                        break;
                }

                // A query that returned nothing becomes an empty list, so the header can still be
                // added.
                if (results == null) {
                    results = new ArrayList<>();
                }

                // Counts rows only, before placeholders and the header are added.
                loadedCount = results.size();

                if (results != null) {
                    for (int i = 0; i < results.size(); i++) {
                        results.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (appContext.liteMode) {
                    // Do nothing
                } else {
                    insertPlaceholders(results, false, false);
                }

                // The leading null is the header entry every other step relies on: the empty check
                // treats a single entry as empty, and insertPlaceholders with atLast removes it.
                results.add(0, null);

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                stopRefreshingNow();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                // An attached adapter only swaps its items and keeps the layout manager and scroll
                // state. Otherwise this is the first load, and updateLayout builds the adapter
                // from results.
                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    feedAdapter.setItems(results);
                } else {
                    // first load
                    updateLayout(true, results, false, false);
                }
                // A count of 1 is the header alone, so the list counts as empty. A preview that
                // found no feed returns before the header is added, leaving 0.
                if (feedAdapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            // Cleared after a completed update; loadFirstPage also accepts a task whose status is
            // FINISHED.
            refreshTask = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ReloadTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemMap;
        /**
         * Set when at least one shown item differed from its reloaded copy; onPostExecute notifies
         * the adapter only in that case.
         */
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);

            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Reloads the database copies of the adapter's items and indexes them by id.
                items = appContext.database.reloadFeedItems(feedAdapter.getItems());
                itemMap = new Hashtable<>();
                for (FeedItem item : items) {
                    itemMap.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem feedItem = feedAdapter.getItem(i);
                    // Copies differences into the shown objects in place, so positions and
                    // placeholders stay as they are. Entries that are null, lack an id or have a
                    // negative id are skipped.
                    if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0) {
                        FeedItem reloaded = itemMap.get(feedItem.getFeedItemId());
                        if (reloaded != null && !reloaded.compare(feedItem, appContext)) {
                            feedItem.applyChange(reloaded);
                            changed = true;
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                stopRefreshingNow();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    if (changed)
                        feedAdapter.notifyDataSetChanged();
                }
                // A count of 1 is the header alone, so the list counts as empty. A preview that
                // found no feed has no header, leaving 0.
                if (feedAdapter.getItemCount() <= 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Ends with updateLayout without a new adapter, which builds a layout manager only
                // if none is attached.
                updateLayout(false, null, false, false);

            } catch (Exception ex) {
                Logger.error(ex);
            }

            reloadTask = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> results;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex advances before the allLoaded check, so even a skipped fetch counts as
                // a page.
                pageIndex++;

                if (feedAdapter != null && !allLoaded) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // Pages after the first are fixed at 50 rows and start right after the
                            // pageSize rows of the last refresh or layout rebuild. Example: with
                            // pageSize 50, pageIndex 1, 2 and 3 read offsets 50, 100 and 150. After
                            // a refresh with pageSize 120, the first load-more starts at 120.
                            results = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case All:
                            results = appContext.database.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Search:
                            results = appContext.database.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            results = appContext.feedCache.getFeedQueryItems(currentModule, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Download:
                            results = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedFeedIdList(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroup = new Gson().fromJson(currentModule.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0) {
                                results = appContext.database.getFeedGroupItems(feedGroup, 50, pageSize + (pageIndex - 1) * 50);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (appContext.liteMode) {
                    // Do nothing
                } else {
                    // loadMore is true, so the new page's placeholders continue the adapter's
                    // existing pattern instead of starting again at index columns.
                    insertPlaceholders(results, false, true);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (results != null && results.size() != 0) {
                    feedAdapter.addItems(results);

                    // loadedCount now counts every adapter entry, header and placeholders
                    // included.
                    loadedCount = feedAdapter.getItemCount();

                    // A page smaller than 50 marks the end of the data. The size tested includes
                    // the placeholders added in doInBackground.
                    if (results.size() < 50) {
                        allLoaded = true;
                    }
                } else {
                    allLoaded = true;
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    public final void registerRefreshReceiver() {
        // A new receiver is created, with this fragment passed to it, and registered with the
        // activity for appContext.broadcastAction.
        receiver = new RefreshReceiver(this);

        IntentFilter filter = new IntentFilter(appContext.broadcastAction);
        getActivity().registerReceiver(receiver, filter);
    }

    public final void unregisterRefreshReceiver() {
        // Unregisters the receiver from the most recent registerRefreshReceiver. Android throws
        // IllegalArgumentException for a receiver that is not registered, so calls must stay
        // paired with onResume.
        getActivity().unregisterReceiver(receiver);
    }

    @SuppressLint("StaticFieldLeak")
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem feedItem;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The metadata permission is checked again at delete time; a feed without metadata
                // may be deleted.
                MetadataModuleFeed mfeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                if (mfeed == null || mfeed.IsAllowDelete) {
                    appContext.database.deleteFeedItem(feedItem, showUndo);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // With undo: remove the row, remove the item from the adapter list as well, and show a
            // 6000 ms snackbar whose Undo runs this task again with showUndo false. Without undo,
            // the first page reloads 500 ms later.
            if (showUndo) {
                feedAdapter.removeItem(feedItem);

                List<FeedItem> items = feedAdapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    items.remove(feedItem);
                }

                Snackbar snackBar = Snackbar.make(getActivity().findViewById(com.formula.news7.R.id.main_coordinator_layout), "1 " + getResources().getString(com.formula.news7.R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackBar);
                snackBar.setAction(com.formula.news7.R.string.undo, v -> {
                    new DeleteItemTask(feedItem, false).execute();
                });
                snackBar.show();

                mainActivity.refreshState();

            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFirstPage();
                    }
                }, 500);
            }
            // Runs on both paths, after either the snackbar or the scheduled reload.
            stopRefreshingNow();
            mainActivity.refreshUnreadCounts();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshing();

            try {
                // The item is taken on the main thread before the background step, so a later
                // change to the list cannot shift which item gets toggled.
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the read flag in memory and then in the database.
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.database.setRead(feedItem, false);

                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshingNow();
            // refreshItem redraws only this row. The activity's unread counts are refreshed
            // because the read flag changed.
            feedAdapter.refreshItem(feedItem);

            mainActivity.refreshUnreadCounts();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class PlayTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public PlayTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshing();

            try {
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Played to the end means a duration above 0 and a position equal to it. Example:
                // duration 300 and position 300 resets the position to 0 and marks the item
                // unread.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0
                        && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    // Played to the end: reset position and mark as unread
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), 0);

                } else {
                    // Otherwise a known non-zero duration jumps the position to it and marks the
                    // item read, so duration 300 at position 120 becomes 300. With no duration, a
                    // position above 0 goes back to 0 and unread, and a position of 0 or none
                    // becomes 1 and read. The new position is then stored.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.database.setRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setRead(feedItem, true);
                        }
                    }
                    appContext.database.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshingNow();
            feedAdapter.refreshItem(feedItem);

            mainActivity.refreshUnreadCounts();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class StarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public StarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshing();

            try {
                feedItem = getFeedItem(position);
                if (feedItem == null) {
                    return;
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null item, from the header or a placeholder, ends the task here.
                if (feedItem == null) {
                    return null;
                }

                if (feedItem.getIsStar()) {
                    // Unstar
                    feedItem.setIsStar(false);
                    appContext.database.setStar(feedItem.getFeedItemId(), false);

                } else {
                    // Star
                    feedItem.setIsStar(true);
                    appContext.database.setStar(feedItem.getFeedItemId(), true);

                    // Mark as unread on star, if the preference is set
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            stopRefreshingNow();
            // Only this row is redrawn.
            feedAdapter.refreshItem(feedItem);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public com.appyet.data.Module module;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                startRefreshing();

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Resolves the item's feed through feedsById, then loads the owning module from
                // the database by the feed's module id. A missing feed or module leaves module
                // null, and onPostExecute opens nothing.
                FeedItem feedItem = feedAdapter.getItem(position);
                if (feedItem != null && feedItem.getFeed() != null) {
                    Feed channel = feedsById.get(feedItem.getFeed().getFeedId());
                    if (channel != null) {
                        module = appContext.database.getModule(channel.getModuleId());
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void results) {
            super.onPostExecute(results);

            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            // Marks the module unsubscribed and runs the database cleanUp; onPostExecute then pops
            // the back stack to leave this list.
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Void result) {

            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    //region Preload
    public final Runnable refreshRunnable = new Runnable() {
        // Posted first by onResume, then again by refreshVisibleItemStates after each pass.
        @Override
        public void run() {

            refreshVisibleItemStates();
        }
    };

    /**
     * Runs once a second. It touches only visible positions, and notifies with the item as payload
     * only when the download or playback state differs from what the item last showed. After each
     * pass it re-posts itself on delayedHandler while a view exists, so onPause stops the loop.
     */
    public final void refreshVisibleItemStates() {
        try {
            // Iterate over items that are currently visible
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // Only the positions from the first to the last visible one are checked each pass, so
            // the work stays bounded by what is on screen.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (manager == null)
                return;

            int first = manager.findFirstVisibleItemPosition();
            int last = manager.findLastVisibleItemPosition();
            for (int position = first; position <= last; position++) {
                FeedItem item = feedAdapter.getItem(position);
                // The header, placeholders and items without a stored id are skipped.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                    continue;

                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download mediaDownload = downloadTracker.getDownload(item.getMediaUrl());
                    if (mediaDownload != null) {
                        // A changed state or percentage is copied into the item, and the row is
                        // notified with the item as payload, which lets RecyclerView offer the
                        // adapter a partial rebind.
                        if (item.DownloadState != mediaDownload.state || item.PercentDownloaded != mediaDownload.getPercentDownloaded()) {
                            //Display download media
                            item.DownloadState = mediaDownload.state;
                            item.PercentDownloaded = mediaDownload.getPercentDownloaded();
                            feedAdapter.notifyItemChanged(position, item);

                            Logger.debug("mAdapter: " + position);
                        }
                    } else {
                        // With no download left, DownloadState becomes -1 once and the row is
                        // redrawn. Items already at -1 or -2 are left alone, so this fires only on
                        // the change.
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            feedAdapter.notifyItemChanged(position, item);

                            Logger.debug("mAdapter: " + position);
                        }
                    }
                }

                //Update play status
                if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    feedAdapter.notifyItemChanged(position, item);

                    Logger.debug("mAdapter: " + position);
                }

                // For the playing row, a playState that differs from the app's current one also
                // triggers a redraw.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                        && (item.playState != appContext.playState)) {
                    //Update play state
                    feedAdapter.notifyItemChanged(position, item);

                    Logger.debug("mAdapter: " + position);
                }
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Re-run again (if needed)
        if (getView() != null)
            delayedHandler.postDelayed(refreshRunnable, 1000);
    }

    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            try {
                // Hidden and collapsed states both reload the first page; dragging and the
                // expanded state do not.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadFirstPage();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadFirstPage();
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Either way a fresh listener is built for the layout manager now attached. Only the
            // rebuild path also recomputes pageSize from the items loaded so far.
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {

                    @Override
                    public void onLoadMore(int page) {
                        // A new LoadMoreTask starts only when none exists or the last one is
                        // pending or finished, so at most one fetch runs at a time. The page
                        // argument is not used; LoadMoreTask works from pageIndex.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {

                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Only the real items are database rows: the header and the placeholders are
                // left out, and paging restarts right after the items loaded so far.
                int loaded = 0;
                // Example: an adapter with a header, 120 rows and 7 placeholders counts 120
                // loaded. pageSize becomes 120, and the next load-more reads from offset 120.
                for (int i = 0; feedAdapter != null && i < feedAdapter.getItemCount(); i++) {
                    if (feedAdapter.getItem(i) != null)
                        loaded++;
                }
                pageIndex = 0;
                if (loaded > 50) {
                    pageSize = loaded;
                } else {
                    pageSize = 50;
                }
            }
        }

        // Clearing all scroll listeners first leaves exactly one EndlessScrollListener on the
        // recycler after repeated rebuilds.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }
    //endregion

    public interface ArticleListListener {
        /**
         * Implemented by the host activity, as checked in onAttach. items still holds the header
         * and placeholder nulls, and position is the adapter position.
         */
        void showFeedItems(List<FeedItem> items, com.appyet.data.Module currentModule, DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId);
    }

    public final List<Long> getDownloadedFeedIdList() {
        List<Long> downloads = new ArrayList<>();
        // Parses each download's request id as a Long. downloadMedia passes the feed item id as a
        // string when it starts a download, and the result is used as item ids in the Download
        // query. A request id that is not a number makes Long.valueOf throw NumberFormatException.
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloads.add(Long.valueOf(download.request.id));
            }
        }

        return downloads;
    }

    public void downloadMedia(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null)
            return;

        if (ExoDownLoadManger.getSingle() == null)
            return;

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // Starts a download only when the tracker has none for this media URL; an existing
        // download leaves everything as it is. The tracker gets the item id string, title, media
        // URL and the mp4 extension, and a 6000 ms snackbar then names the item.
        Download exoDownload = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (exoDownload == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(com.formula.news7.R.id.main_coordinator_layout), getResources().getString(com.formula.news7.R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.refreshState();
        }
    }
}
