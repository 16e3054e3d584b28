/*
 * Keeps the full tile list and a filtered copy. filter rebuilds the copy from the full list, and
 * the binding methods read only the copy, so positions always refer to shown tiles. A tap reports
 * the tile bound to that row.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handbook tiles: icon, title and description. filter narrows the tiles to those whose title or
 * description holds the search text.
 */
public class HandbookAdapter extends RecyclerView.Adapter<HandbookAdapter.ViewHolder> {

    /**
     * The caller's list itself, held as given; filter only reads it.
     */
    private final List<HandbookItem> allItems;
    /**
     * Starts as a copy holding every tile, so all tiles show before any search.
     */
    private final List<HandbookItem> shownItems;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(HandbookItem item);
    }

    public HandbookAdapter(List<HandbookItem> items, OnItemClickListener listener) {
        this.allItems = items;
        this.shownItems = new ArrayList<>(items);
        this.listener = listener;
    }

    /**
     * Case-insensitive; an empty text shows every tile.
     */
    public void filter(String text) {
        // text must not be null. Locale.ROOT keeps case folding independent of the device
        // language; for example " Bil " becomes "bil" and matches a title "Bilbruk" or a
        // description containing "BIL".
        String query = text.trim().toLowerCase(Locale.ROOT);
        shownItems.clear();
        for (HandbookItem item : allItems) {
            if (query.isEmpty()
                    || item.getTitle().toLowerCase(Locale.ROOT).contains(query)
                    || item.getDesc().toLowerCase(Locale.ROOT).contains(query)) {
                shownItems.add(item);
            }
        }
        // The whole shown list may change, so every row is rebound rather than single ones.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_handbook, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HandbookItem item = shownItems.get(position);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDesc());
        holder.icon.setImageResource(iconFor(item.getIcon()));
        // The listener receives the tile taken from the filtered list when this row was bound.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    /**
     * Any other value, null included, falls back to the general picture.
     */
    private static int iconFor(String icon) {
        if ("car".equals(icon)) return R.drawable.ic_handbook_car;
        if ("doc".equals(icon)) return R.drawable.ic_handbook_doc;
        if ("health".equals(icon)) return R.drawable.ic_handbook_health;
        if ("people".equals(icon)) return R.drawable.ic_handbook_people;
        if ("warning".equals(icon)) return R.drawable.ic_handbook_warning;
        return R.drawable.ic_handbook_general;
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, desc;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
        }
    }
}
