/*
 * Watches scrolling of a grid and calls onLoadMore with a rising page number when the last visible
 * row comes within five rows of the end. While loading is set, no further request is made; loading
 * clears once the item count rises above the last recorded count. Callers call reset when the list
 * is replaced, so paging starts again at page one.
 */
package app.articles;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last rows come into view, once per growth of the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // A shrunken list lowers the mark, so the next growth is still noticed.
        if (total < previousTotal) {
            previousTotal = total;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With 40 items recorded and row 35 last visible, 35 + 5 >= 40 requests the next page, and
        // loading then stays set until the count passes 40.
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            page++;
            loading = true;
            onLoadMore(page);
        }
    }
}
