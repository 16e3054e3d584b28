/*
 * Shows a list of category names as chips, with one chosen index in selectedPosition deciding
 * which chip is drawn selected. Binding reads that index. A tap moves it, asks the list to rebind
 * the old and new rows, then reports the tapped name.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of category chips. The chosen one (at first the first) stands on the selected background;
 * a tap chooses a chip and hands its name to the listener.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final List<String> categories;
    private final OnCategoryClickListener listener;
    /**
     * Starts at 0, so the first chip looks selected before any tap. It is a list index, not a
     * category name.
     */
    private int selectedPosition = 0;

    public interface OnCategoryClickListener {
        void onCategoryClick(String category);
    }

    public CategoryAdapter(List<String> categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String category = categories.get(position);
        boolean selected = position == selectedPosition;

        holder.name.setText(category);
        // Background and text colour are set on every bind, in both states, because a recycled row
        // may still carry the other state.
        holder.name.setBackgroundResource(selected ? R.drawable.bg_category_selected : R.drawable.bg_category_unselected);
        holder.name.setTextColor(ContextCompat.getColor(holder.name.getContext(), selected ? R.color.white : R.color.kbs_logo_blue));

        holder.itemView.setOnClickListener(v -> {
            int previous = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            // Only the two affected rows are rebound. Tapping the chip that is already chosen
            // makes both calls hit the same row, and the listener is still called.
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            listener.onCategoryClick(category);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.category_name);
        }
    }
}
