/*
 * Shows one calendar event in a bottom sheet with its title, time, description and location. The
 * event travels in the fragment arguments, so the sheet can be rebuilt by the fragment manager
 * through the no-argument constructor and still find its event. Empty descriptions and locations
 * hide their views instead of leaving blank rows.
 */
package com.branetor.kbsintranett;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarDetailsBottomSheet extends BottomSheetDialogFragment {
    /**
     * Read back from the arguments in onCreateView, so it is only set once the view has been
     * created.
     */
    private CalendarEvent event;

    /** Used by the fragment manager when it rebuilds the sheet; the event comes from the arguments. */
    public CalendarDetailsBottomSheet() {
    }

    /**
     * Serialises the event into the arguments under "event", the key onCreateView reads, instead
     * of keeping it only in a field that would be lost when the sheet is rebuilt.
     */
    public CalendarDetailsBottomSheet(CalendarEvent event) {
        Bundle args = new Bundle();
        args.putSerializable("event", event);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_calendar_details, container, false);
        // requireArguments throws if the sheet was created without arguments, so a sheet has to be
        // made through the event constructor or be restored by the system.
        event = (CalendarEvent) requireArguments().getSerializable("event");

        TextView title = v.findViewById(R.id.sheet_title);
        TextView time = v.findViewById(R.id.sheet_time);
        TextView desc = v.findViewById(R.id.sheet_desc);
        TextView location = v.findViewById(R.id.sheet_location);
        Button btnAdd = v.findViewById(R.id.btn_add_to_calendar);
        btnAdd.setVisibility(View.GONE); // Skjul knappen

        title.setText(event.getTitle());
        // Joins the display strings set by formatEventForUI, for example an all-day event gives
        // "Hele dagen (" plus the day, a dot, a space, the month and ")".
        time.setText(event.getTime() + " (" + event.getDay() + ". " + event.getMonth() + ")");

        // Beskrivelse
        if (!event.getDescription().isEmpty()) {
            // The description is read as HTML, so tags from the server show as formatting rather
            // than as text. Compact mode keeps block elements from adding extra blank lines.
            desc.setText(Html.fromHtml(event.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            desc.setVisibility(View.VISIBLE);
            // Without LinkMovementMethod the links rendered from the HTML would show but not react
            // to taps.
            desc.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            desc.setVisibility(View.GONE);
        }

        // Lokasjon
        if (!event.getLocation().isEmpty()) {
            // getLocation returns "" instead of null, so this check and the one above cannot throw
            // on a missing field.
            location.setText("Sted: " + event.getLocation());
            location.setVisibility(View.VISIBLE);
        } else {
            location.setVisibility(View.GONE);
        }

        return v;
    }

    private void addToSystemCalendar() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            f.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
            
            // Start dato
            Date startDate = f.parse(event.getRawDate());
            long startMillis = startDate.getTime();
            
            // Slutt dato
            long endMillis;
            if (event.getRawEndDate() != null && !event.getRawEndDate().isEmpty()) {
                Date endDate = f.parse(event.getRawEndDate());
                endMillis = endDate.getTime();
            } else {
                // Hvis ingen slutt, sett 1 time
                endMillis = startMillis + (60 * 60 * 1000);
            }

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                    .putExtra(CalendarContract.Events.TITLE, event.getTitle())
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation())
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
