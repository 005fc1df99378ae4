/*
 * Fills the activity's tab strip with an All tab and one tab per module from the database, then
 * shows the chosen tab's ArticleListFragment in this fragment's own frame. Each selection replaces
 * the child with a new list whose arguments name the module's type and id; the All tab carries
 * neither. The strip belongs to the activity and outlives this view, so it is cleared and rebuilt
 * on every view creation and this fragment detaches from it when the view is destroyed.
 * Reselecting a tab is passed on to the child when it implements TabSelectListener.
 */
package app.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

import app.common.TextResolver;
import app.ui.TabSelectListener;

/**
 * The home screen: a tab for all items and one per subscribed module in the activity's tab strip,
 * with the selected tab's list as its child.
 */
public class TabHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(com.formula.news7.R.id.tab_content_frame);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        MainActivity mainActivity = (MainActivity) requireActivity();
        tabLayout = mainActivity.findViewById(com.formula.news7.R.id.home_tab_pager_tab);
        // Old listeners and tabs from an earlier view are dropped first; otherwise tabs would pile
        // up and older listeners would keep firing.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(com.formula.news7.R.string.all));
        for (Module module : appContext.database.getModules()) {
            // The module rides on the tab as its tag, and onTabSelected reads it back from there.
            tabLayout.addTab(tabLayout.newTab().setTag(module).setText(tabTitle(appContext, module)));
        }
        // The listener is added after the tabs, so selecting the first added tab fires no
        // callback; the explicit call below shows the first list instead.
        tabLayout.addOnTabSelectedListener(this);
        mainActivity.setTabStripVisibility(View.VISIBLE);
        // When the child manager has already restored a list, it is kept rather than replaced by
        // the All tab's list.
        if (getChildFragmentManager().findFragmentById(com.formula.news7.R.id.tab_content_frame) == null) {
            onTabSelected(tabLayout.getTabAt(0));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout.removeOnTabSelectedListener(this);
    }

    /**
     * The module's name, with its unread count when there are unread items.
     */
    public static String tabTitle(ApplicationContext appContext, Module module) {
        String name = TextResolver.resolve(appContext, module.getName());
        int unread = appContext.database.getUnreadCount(module);
        // A module named Sports with 3 unread items gives "Sports (3)"; with none it gives just
        // "Sports".
        return unread > 0 ? name + " (" + unread + ")" : name;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Bundle args = new Bundle();
        // The All tab has no tag, so its list gets no DisplayType or ModuleId.
        Module module = (Module) tab.getTag();
        if (module != null) {
            args.putString("DisplayType", module.getType());
            args.putLong("ModuleId", module.getModuleId());
        }
        args.putBoolean("HideTabStrip", false);
        Fragment fragment = new ArticleListFragment();
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(com.formula.news7.R.id.tab_content_frame, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Fragment child = getChildFragmentManager().findFragmentById(com.formula.news7.R.id.tab_content_frame);
        if (child instanceof TabSelectListener) {
            ((TabSelectListener) child).onTabSelected();
        }
    }
}
