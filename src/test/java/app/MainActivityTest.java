/*
 * Checks the home tabs and the first synced list. There is one tab per module plus one more, and
 * tab 6 is Downloads. After a sync, the news tab shows its three items in feed order.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithATabPerModuleAndShowsTheSyncedFeed() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        TestSupport.serve(app);
        MainActivity activity = TestSupport.launch();

        TabLayout tabs = activity.findViewById(com.formula.news7.R.id.home_tab_pager_tab);
        assertEquals(1 + app.metadata.MetadataModules.size(), tabs.getTabCount());
        assertEquals("Downloads", tabs.getTabAt(6).getText().toString());

        // The news tab is opened before the sync, so the list that syncAll settles on is the one
        // read back.
        TestSupport.openTab(activity, 1);
        TestSupport.syncAll(activity);
        assertEquals(Arrays.asList("Harbour bridge reopens after repairs", "City council approves new park", "Local team wins the cup"),
                TestSupport.titles(TestSupport.visibleList(activity)));
    }
}
