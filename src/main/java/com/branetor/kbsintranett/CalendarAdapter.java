/*
 * Binds calendar events to rows of a RecyclerView and passes a tapped row's event to the listener
 * given at construction. The adapter keeps the list it is given rather than a copy, and the row
 * count is that list's size.
 */
package com.branetor.kbsintranett;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

    private List<CalendarEvent> events;
    private final OnItemClickListener listener;

    // Listener interface
    public interface OnItemClickListener {
        void onItemClick(CalendarEvent item);
    }

    public CalendarAdapter(List<CalendarEvent> events, OnItemClickListener listener) {
        this.events = events;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are recycled, so every text field and the click handler are set again on each bind;
        // otherwise a reused row would keep the previous event's data.
        CalendarEvent event = events.get(position);
        
        holder.day.setText(event.getDay());
        holder.month.setText(event.getMonth());
        holder.time.setText(event.getTime());
        holder.title.setText(event.getTitle());

        // Legg til klikk på hele boksen
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(event);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Looks up the four text views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView day, month, title, time;
        public ViewHolder(View view) {
            super(view);
            day = view.findViewById(R.id.cal_day);
            month = view.findViewById(R.id.cal_month);
            title = view.findViewById(R.id.cal_title);
            time = view.findViewById(R.id.cal_time);
        }
    }
}
