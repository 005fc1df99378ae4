/*
 * Hosts the article screens: onCreate applies the theme, wires up the toolbar and the now-playing
 * sheet, then puts TabHostFragment in the content frame. Fragments drive this shell through the
 * public methods, which switch the tab strip, the toolbar title and collapse, the overlay and the
 * sheet. They also register the shown list with setCurrentFragment, so a reselected tab can scroll
 * it. openModule swaps a module's list into the same frame, and showFeedItems, the list callback,
 * marks an item read and hands its link to another app.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.articles.ArticleListFragment;
import app.articles.ContainerFragment;
import app.articles.TabHostFragment;
import app.articles.adapter.AdapterConfig;
import app.core.Types.DisplayType;
import app.util.ColorUtils;
import app.util.Logger;

/**
 * The host of the lists: a toolbar with the tab strip, the content frame and the now-playing
 * sheet. Its home content is TabHostFragment.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.ArticleListListener {
    private ApplicationContext appContext;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private View overlay;
    private Fragment currentFragment;
    /**
     * Mirrors whether the app bar was last asked to expand; every setExpanded call here updates it
     * alongside, starting from the expanded layout.
     */
    private boolean navigationShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme.
        setTheme(appContext.themeManager.isDarkTheme() ? com.formula.news7.R.style.AppThemeDark : com.formula.news7.R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(com.formula.news7.R.layout.activity_main);

        toolbar = findViewById(com.formula.news7.R.id.toolbar);
        toolbar.setBackgroundColor(ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(com.formula.news7.R.id.appBarLayout);
        overlay = findViewById(com.formula.news7.R.id.overlay);
        View bottomSheet = findViewById(com.formula.news7.R.id.bottom_sheet_frame);
        // The sheet starts hidden and is handed to the media manager, which then shows or hides it
        // as lists scroll; the manager keeps the view of the most recently created activity.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_HIDDEN);
        appContext.mediaManager.bottomSheet = bottomSheet;

        // On recreation the fragment manager restores the previous content itself, so replacing it
        // here would throw away the restored screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(com.formula.news7.R.id.main_content_frame, new TabHostFragment()).commit();
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(com.formula.news7.R.id.home_tab_frame).setVisibility(visibility);
    }

    public void restoreToolbar() {
        appBarLayout.setExpanded(true);
        navigationShown = true;
        setToolbarTitle(getString(com.formula.news7.R.string.app_name));
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public boolean isOverlayShown() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    public void hideOverlay(View view, boolean animate) {
        overlay.setVisibility(View.GONE);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Rebuilds the options menu, and shows the now-playing sheet only while an item plays.
     */
    public void refreshState() {
        invalidateOptionsMenu();
        BottomSheetBehavior.from(findViewById(com.formula.news7.R.id.bottom_sheet_frame))
                .setState(appContext.playingFeedItemId != null ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_HIDDEN);
    }

    public void refreshUnreadCounts() {
        // Only tabs tagged with a Module are retitled, through TabHostFragment.tabTitle; other
        // tabs keep their text.
        TabLayout tabLayout = findViewById(com.formula.news7.R.id.home_tab_pager_tab);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab.getTag() instanceof Module) {
                tab.setText(TabHostFragment.tabTitle(appContext, (Module) tab.getTag()));
            }
        }
    }

    public boolean isNavigationShown() {
        return navigationShown;
    }

    public void hideNavigation(View view) {
        appBarLayout.setExpanded(false);
        navigationShown = false;
    }

    public void showNavigation(View view) {
        appBarLayout.setExpanded(true);
        navigationShown = true;
    }

    /**
     * Scrolls the current list to its top.
     */
    public void handleTabSelected() {
        // recyclerView is null until the fragment's view exists, and any other kind of current
        // fragment is left alone.
        if (currentFragment instanceof ArticleListFragment && ((ArticleListFragment) currentFragment).recyclerView != null) {
            ((ArticleListFragment) currentFragment).recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Shows the module's list in place of the content.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Bundle args = new Bundle();
        args.putString("DisplayType", type);
        // putLong unboxes moduleId, so it must not be null.
        args.putLong("ModuleId", moduleId);
        args.putBoolean("HideTabStrip", hideTabStrip);
        Fragment fragment = new ContainerFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(com.formula.news7.R.id.main_content_frame, fragment);
        // With the back stack, Back restores the content that was replaced; without it the old
        // content is dropped.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Both configs use grey600 as the second color; only the first changes, white on the dark
     * theme and black on the light one.
     */
    public AdapterConfig getAdapterConfig() {
        return appContext.themeManager.isDarkTheme()
                ? new AdapterConfig(ContextCompat.getColor(this, com.formula.news7.R.color.white), ContextCompat.getColor(this, com.formula.news7.R.color.grey600))
                : new AdapterConfig(ContextCompat.getColor(this, com.formula.news7.R.color.black), ContextCompat.getColor(this, com.formula.news7.R.color.grey600));
    }

    /**
     * Opens the item at position: marks it read and views its link.
     */
    @Override
    public void showFeedItems(List<FeedItem> items, Module currentModule, DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId) {
        // A position at or past the end of the list gives no item, and the call then does nothing.
        FeedItem item = position < items.size() ? items.get(position) : null;
        if (item == null) {
            return;
        }
        // Preview items are not stored: their ids are only their places in the feed.
        if (displayType != DisplayType.Preview) {
            appContext.database.setRead(item, true);
        }
        // Parsing a null link or finding no app for the link throws; either is logged, and the
        // item stays marked read.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
