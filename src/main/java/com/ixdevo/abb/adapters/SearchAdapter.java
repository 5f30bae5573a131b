/*
 * Holds a mixed list of ListItem rows and maps each row to a view type. Section headers and the
 * play-all row use a plain text layout, and results use a richer one. While loading is set, one
 * extra position past the items holds a progress bar. Every change redraws the whole list. A row
 * tap passes the shared list and index to the listener, and a result's menu button reports the
 * item with the button as anchor.
 */
package com.ixdevo.abb.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.R;
import com.ixdevo.abb.model.ListItem;
import com.ixdevo.abb.model.PlayAllItem;
import com.ixdevo.abb.model.SectionItem;
import com.ixdevo.abb.util.ImageLoader;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;

import java.util.ArrayList;

/**
 * The result list: result rows, section headers, the play-all row and, while a page loads, a
 * spinner row at the end.
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(ArrayList<ListItem> list, int index);

        void onItemMenuClick(ListItem item, View anchor);
    }

    /**
     * View type codes. LOADING is never stored in items; it is returned only for the position just
     * after the last item.
     */
    private static final int RESULT = 0, SECTION = 1, PLAY_ALL = 2, LOADING = 3;

    /**
     * The list is handed to listeners as it is, so a listener that edits it also changes what this
     * adapter shows.
     */
    public ArrayList<ListItem> items = new ArrayList<>();
    public OnItemClickListener onItemClickListener;

    private final Activity activity;
    private boolean loading = false;

    public SearchAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list rather than a copy, so addItems and removeItem later change that
     * same list.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<ListItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void removeItem(ListItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // This position exists only while loading is on, because getItemCount adds that one row.
        // With 5 items and loading, position 5 is the spinner.
        if (position == items.size()) return LOADING;
        ListItem item = items.get(position);
        if (item instanceof SectionItem) return SECTION;
        if (item instanceof PlayAllItem) return PLAY_ALL;
        return RESULT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == LOADING) {
            view = new ProgressBar(activity);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Section and play-all rows share item_text, whose root is cast to TextView when it is
            // bound.
            view = activity.getLayoutInflater().inflate(viewType == RESULT ? R.layout.item_search : R.layout.item_text, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spinner row has no item to bind.
        if (position == items.size()) return;
        ListItem item = items.get(position);
        View row = holder.itemView;
        row.setOnClickListener(v -> {
            // The position is read when the tap happens because rows can move after binding. The
            // size check skips a tap that lands after items has shrunk.
            int index = holder.getAdapterPosition();
            if (onItemClickListener != null && index != RecyclerView.NO_POSITION && index < items.size())
                onItemClickListener.onItemClick(items, index);
        });
        if (item instanceof SectionItem) {
            ((TextView) row).setText(((SectionItem) item).title);
        } else if (item instanceof PlayAllItem) {
            ((TextView) row).setText(R.string.play_all);
        } else {
            // Any row that is neither a header nor play-all has to be a SearchResultItem, or this
            // cast throws.
            SearchResultItem result = (SearchResultItem) item;
            ((TextView) row.findViewById(R.id.title)).setText(result.title);
            ((TextView) row.findViewById(R.id.author)).setText(result.author);
            ((TextView) row.findViewById(R.id.duration)).setText(result.duration);
            ImageView thumbnail = row.findViewById(R.id.thumbnail);
            // Cleared first so a recycled row doesn't show the previous thumbnail.
            thumbnail.setImageDrawable(null);
            thumbnail.setTag(null);
            if (result.thumbnailUrl != null)
                ImageLoader.with(activity).load(result.thumbnailUrl).into(thumbnail);
            // The menu listener keeps the item from this bind, while the row tap looks its index
            // up again.
            row.findViewById(R.id.menu).setOnClickListener(v -> {
                if (onItemClickListener != null)
                    onItemClickListener.onItemMenuClick(item, v);
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (loading ? 1 : 0);
    }
}
