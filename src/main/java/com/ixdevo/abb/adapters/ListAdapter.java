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
 * The configured lists, one title per row; a tap reports the list and its position.
 */
public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(DrawerConfig.ListEntry catItem, int position);
    }

    private final Context context;
    private List<DrawerConfig.ListEntry> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public ListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<DrawerConfig.ListEntry> items) {
        this.items = items;
        notifyDataSetChanged();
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
