/*
 * Lets a RecyclerView report clicks and long clicks on its rows by adapter position rather than by
 * view. The instance stores itself in the RecyclerView's tag and addTo returns that stored one, so
 * repeated calls share one pair of listeners. The row listeners read the current fields on each
 * click, so the setters may be called at any time.
 */
package app.articles;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Click and long-click listeners by adapter position for the rows of a RecyclerView. One instance
 * is kept on each view.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo reads this tag back; without it a second call would attach a second set of row
        // listeners.
        recyclerView.setTag(com.formula.news7.R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The position is looked up at click time, so a recycled view reports the row it
                // now shows; NO_POSITION, as during removal or a pending layout, drops the click.
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClicked(recyclerView, position, v);
                    }
                });
                view.setOnLongClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    // Returns false when no listener handles it, so the long click is left
                    // unconsumed.
                    return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                            && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(com.formula.news7.R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
