/*
 * Binds feed items into RecyclerView rows. Position 0 is always an empty zero-height header and
 * null items become empty zero-height placeholders; every other item is inflated from one layout
 * and filled with title, feed, date, summary, star and download state. The list is held by
 * reference and changed in place by addItems and removeItem, each followed by the matching notify
 * call. While setActive(false) is in force, payload-only updates are only recorded, and
 * setActive(true) replays them as full rebinds.
 */
package app.articles.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.offline.Download;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The rows of a list: an empty header at position 0, empty rows for null placeholders and a row
 * of the given layout for each item. An item's view type is its layout id, since the view pool is
 * shared by every list.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final int layoutResId;
    private final boolean isShortContent;
    private final AdapterConfig config;
    private boolean active = true;
    /**
     * Positions whose payload updates came while inactive.
     */
    private final Set<Integer> pending = new HashSet<>();

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutResId, int layoutResId3thumb, int margin, boolean showGif,
                           boolean isShortContent, String layout, AdapterConfig config, int maxSpanCount) {
        this.appContext = appContext;
        this.items = items;
        this.layoutResId = layoutResId;
        this.isShortContent = isShortContent;
        this.config = config;
    }

    /**
     * Views are looked up once per holder; for the empty header and placeholder views every one of
     * them is null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feed;
        final TextView date;
        final TextView summary;
        final TextView star;
        final TextView download;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(com.formula.news7.R.id.feeditem_title);
            feed = view.findViewById(com.formula.news7.R.id.feeditem_feed);
            date = view.findViewById(com.formula.news7.R.id.feeditem_date);
            summary = view.findViewById(com.formula.news7.R.id.feeditem_summary);
            star = view.findViewById(com.formula.news7.R.id.feeditem_star);
            download = view.findViewById(com.formula.news7.R.id.feeditem_download);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header whatever the list holds at index 0, so that element is never
        // drawn as a row.
        if (position == 0) {
            return 0;
        }
        // Returning the layout id lets onCreateViewHolder inflate it straight from viewType.
        return getItem(position) == null ? -1 : layoutResId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The header and the placeholders share one empty view of height zero, so they take up no
        // space.
        if (viewType == 0 || viewType == -1) {
            View empty = new View(parent.getContext());
            empty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return new ViewHolder(empty);
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Only payload updates wait; a full bind, with no payloads, always goes ahead, even while
        // inactive.
        if (!payloads.isEmpty() && !active) {
            pending.add(position);
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        // A null title marks the empty header or placeholder views, which have nothing to fill.
        if (item == null || holder.title == null) {
            return;
        }
        // The play flags are written onto the item on each bind, from the application context's
        // current playing id and play state.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;

        holder.title.setText(item.getTitle());
        holder.title.setTextColor(item.getIsRead() ? config.readTitleColor : config.unreadTitleColor);
        holder.feed.setText(item.getFeed() == null ? null : item.getFeed().getTitle());
        holder.date.setText(item.getPubDate() == null ? null : DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()));
        holder.summary.setText(item.getSummary());
        holder.summary.setMaxLines(isShortContent ? 2 : 4);
        holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
        // DownloadState indexes the download_states array; a negative value means no download and
        // hides the label.
        if (item.DownloadState >= 0) {
            String state = appContext.getResources().getStringArray(com.formula.news7.R.array.download_states)[item.DownloadState];
            // Only a finished download shows the bare label; otherwise the percentage is rounded
            // and kept at zero or above, so 42.6 reads as the label plus "43%" and -1 reads as the
            // label plus "0%".
            holder.download.setText(item.DownloadState == Download.STATE_COMPLETED ? state : state + " " + Math.max(0, Math.round(item.PercentDownloaded)) + "%");
        }
        holder.download.setVisibility(item.DownloadState >= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public FeedItem getItem(int position) {
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // Appended rows start at the old size, so 20 items plus 10 new ones notify positions 20 to
        // 29.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        // Found by equals, and only the first match is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * While inactive, payload-only updates wait; they are made when the adapter is active again.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            // notifyItemChanged without a payload leads to a full bind, which is never deferred.
            for (int position : pending) {
                notifyItemChanged(position);
            }
            pending.clear();
        }
    }
}
