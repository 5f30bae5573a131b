package com.ixdevo.abb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.R;
import com.ixdevo.abb.api.model.config.DrawerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the left drawer; a tap reports the row's item and position.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(DrawerConfig.MenuItem2 item, int position);
    }

    public final List<DrawerConfig.MenuItem2> items = new ArrayList<>();
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends a row; the caller notifies the change.
     */
    public void addItem(DrawerConfig.MenuItem2 item) {
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).title);
        holder.itemView.setOnClickListener(v -> {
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
