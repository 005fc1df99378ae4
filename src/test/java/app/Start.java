/*
 * Runs the app as a program: main runs this class through JUnit and exits 0 on success or 1 on
 * failure. run launches the activity, pulls to refresh on its settled list and waits until no sync
 * is running. It then prints the tab titles, with the selected one in brackets, and each laid-out
 * row's title, feed name and date.
 */
package app;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.articles.ArticleListFragment;

/**
 * Starts the app under Robolectric, the host here: launches MainActivity, pulls the list to
 * refresh (which syncs the feeds served from stubs/ on localhost:8080) and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        MainActivity activity = TestSupport.launch();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        TestSupport.settle(activity).onRefresh();
        TestSupport.waitFor(() -> app.getSyncingCount() == 0);
        ArticleListFragment list = TestSupport.settle(activity);

        TabLayout tabs = activity.findViewById(com.formula.news7.R.id.home_tab_pager_tab);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // For example, with the second of three tabs selected this builds Tabs: A [B] C.
            screen.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText()).append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(screen);
        RecyclerView rows = list.recyclerView;
        // Only rows currently attached to the RecyclerView are printed, and views that have no
        // title view are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(com.formula.news7.R.id.feeditem_title);
            if (title != null) {
                TextView feed = rows.getChildAt(i).findViewById(com.formula.news7.R.id.feeditem_feed);
                TextView date = rows.getChildAt(i).findViewById(com.formula.news7.R.id.feeditem_date);
                System.out.println("  " + title.getText() + "  (" + feed.getText() + ", " + date.getText() + ")");
            }
        }
    }
}
