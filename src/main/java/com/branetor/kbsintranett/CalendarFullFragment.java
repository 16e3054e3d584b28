/*
 * Shows the full calendar as one list, merging events from the device calendar with events from
 * the intranet API, and starts scrolled at the first event that is today or later. The device
 * events are read synchronously before the API call, and the asynchronous response merges and
 * sorts both. When the API cannot be reached, only the device events are shown. Tapping a row
 * opens the details sheet for that event.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CalendarFullFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Kept as a field because scrollToToday needs it to scroll to a position with an offset.
     */
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_full_calendar);
        progressBar = view.findViewById(R.id.loading_full_calendar);
        emptyView = view.findViewById(R.id.empty_view_calendar);
        ImageView btnBack = view.findViewById(R.id.btn_back_calendar);

        // Legg til LayoutManager for RecyclerView
        layoutManager = new LinearLayoutManager(getContext());
        // The layout manager is set before fetchAllEvents runs, since the scroll in its callbacks
        // uses it.
        recyclerView.setLayoutManager(layoutManager);

        btnBack.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        fetchAllEvents();
    }

    private void fetchAllEvents() {
        progressBar.setVisibility(View.VISIBLE);

        // 1. Hent enhetshendelser først
        List<CalendarEvent> localEvents = CalendarManager.getDeviceEvents(getContext());

        // 2. Kall API
        RetrofitClient.getApiService().getCalendarEvents().enqueue(new Callback<List<CalendarEvent>>() {
            @Override
            public void onResponse(Call<List<CalendarEvent>> call, Response<List<CalendarEvent>> response) {
                // The response may arrive after the fragment has left its activity, and then the
                // views and getParentFragmentManager could no longer be used.
                if (!isAdded()) return; // Safe check

                progressBar.setVisibility(View.GONE);
                List<CalendarEvent> apiEvents = new ArrayList<>();

                // An error status or empty body leaves apiEvents empty, so the list falls back to
                // device events only, just as on failure.
                if (response.isSuccessful() && response.body() != null) {
                    for (CalendarEvent e : response.body()) {
                        // Gson fills in only the raw fields, so day, month and time are derived
                        // here before the adapter reads them.
                        CalendarManager.formatEventForUI(e);
                        apiEvents.add(e);
                    }
                }

                // 3. Slå sammen
                List<CalendarEvent> finalList = CalendarManager.mergeAndSort(apiEvents, localEvents);

                if (finalList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    CalendarAdapter adapter = new CalendarAdapter(finalList, event -> {
                        // A new sheet is created for each tap, and the event goes through the
                        // sheet's arguments.
                        new CalendarDetailsBottomSheet(event).show(getParentFragmentManager(), "CalendarDetails");
                    });
                    recyclerView.setAdapter(adapter);

                    // Scroll til dagens dato
                    scrollToToday(finalList);
                }
            }

            @Override
            public void onFailure(Call<List<CalendarEvent>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // Here the list shows the device events without the merge step, which they do not
                // need since the provider already returned them sorted by start.
                if (!localEvents.isEmpty()) {
                    CalendarAdapter adapter = new CalendarAdapter(localEvents, event -> {
                        new CalendarDetailsBottomSheet(event).show(getParentFragmentManager(), "CalendarDetails");
                    });
                    recyclerView.setAdapter(adapter);
                    scrollToToday(localEvents); // Scroll også her
                } else {
                    emptyView.setText("Ingen hendelser funnet.");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Beregn hvor vi skal scrolle
    private void scrollToToday(List<CalendarEvent> events) {
        // Raw dates begin with "yyyy-MM-dd", so comparing strings orders them by day. A time on
        // today, such as today followed by " 10:00:00", shares the prefix but is longer, so it
        // compares as greater than today and counts as upcoming.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        int indexToScrollTo = 0;

        for (int i = 0; i < events.size(); i++) {
            String dateStr = events.get(i).getRawDate();
            // Første hendelse med dato lik eller etter dagens dato
            if (dateStr != null && dateStr.compareTo(todayStr) >= 0) {
                indexToScrollTo = i;
                break;
            }
        }

        // Index 0 needs no scroll because a new list starts at the top. This is also the case when
        // every event lies in the past.
        if (indexToScrollTo > 0) {
            // Scroll til posisjonen med offset 0
            layoutManager.scrollToPositionWithOffset(indexToScrollTo, 0);
        }
    }
}
