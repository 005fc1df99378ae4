/*
 * Walks a search round trip. Submitting mountains from the All list opens a Search list holding
 * the one matching episode, and the query is saved as a suggestion. After going back, clicking
 * that suggestion puts the text back in the search view and searches again.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.articles.ArticleListFragment;
import app.core.Types.DisplayType;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void aQueryFromTheAllListOpensResultsAndASuggestionSearchesAgain() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        TestSupport.serve(app);
        MainActivity activity = TestSupport.launch();
        TestSupport.syncAll(activity);
        ArticleListFragment all = TestSupport.visibleList(activity);

        all.searchView.setQuery("mountains", true);
        ArticleListFragment results = TestSupport.settle(activity);
        assertEquals(DisplayType.Search, results.displayType);
        assertEquals(Collections.singletonList("Episode 1: Mountains"), TestSupport.titles(results));

        Uri suggestions = Uri.parse("content://com.formula.news7.suggestion.provider/search_suggest_query");
        // The suggestion may not be stored yet when the results appear, so this polls the provider
        // until it returns one row.
        TestSupport.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(suggestions, null, " ?", new String[]{""}, null)) {
                return c.getCount() == 1;
            }
        });
        activity.getSupportFragmentManager().popBackStack();
        ArticleListFragment back = TestSupport.settle(activity);
        Cursor cursor = app.getContentResolver().query(suggestions, null, " ?", new String[]{""}, null);
        // The suggestions adapter is set here with the provider's cursor, so that
        // onSuggestionClick(0) has a row 0 to take the query from.
        back.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        back.onSuggestionClick(0);
        assertEquals("mountains", back.searchView.getQuery().toString());
        assertEquals(Collections.singletonList("Episode 1: Mountains"), TestSupport.titles(TestSupport.settle(activity)));
    }
}
