/*
 * Base for lists that show a single title per row. Subclasses only say how to get a title from an
 * item. This class inflates item_text, casts its root to TextView, sets the text and wires the
 * taps. Subclasses and callers fill the public items list, and a change shows only after a notify
 * call.
 */
package com.ixdevo.abb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows that show one title each; a tap reports the row's item and position.
 */
public abstract class TitleAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    public List<T> items = new ArrayList<>();
    private final Context context;
    private OnItemClickListener<T> onItemClickListener;

    TitleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Package-private, so only subclasses in this package can supply titles.
     */
    abstract String title(T item);

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(title(items.get(position)));
        holder.itemView.setOnClickListener(v -> {
            // The tap looks up the row's current position rather than the one it was bound at, so
            // a row that moved reports its present item. NO_POSITION, given while the row is being
            // removed, is ignored.
            int index = holder.getAdapterPosition();
            if (onItemClickListener != null && index != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClick(items.get(index), index);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
