/*
 * Builds the start screen: once the view exists, it wires three navigation buttons and starts two
 * independent requests. News posts get their dates rewritten for display before they fill the news
 * list. API events are merged with device-calendar events, and the first three dated today or
 * later fill the calendar list. Callbacks run on the main thread and check that the fragment is
 * still attached before touching views.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * The start page after sign-in: the latest news and the next events, with the ways on to all
 * news, the whole calendar and the profile.
 */
public class HomeFragment extends Fragment {

    /** How many coming events Home shows. */
    private static final int COMING_EVENTS = 3;

    /**
     * Set in onViewCreated; the request callbacks give them adapters later, once data arrives.
     */
    private RecyclerView recyclerNews;
    private RecyclerView recyclerCalendar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerNews = view.findViewById(R.id.recycler_news);
        recyclerCalendar = view.findViewById(R.id.recycler_calendar);
        recyclerNews.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerCalendar.setLayoutManager(new LinearLayoutManager(getContext()));

        view.findViewById(R.id.btn_view_all_news).setOnClickListener(v ->
                Navigation.findNavController(view).navigate(R.id.action_home_to_newsFull));
        view.findViewById(R.id.btn_view_all_calendar).setOnClickListener(v ->
                Navigation.findNavController(view).navigate(R.id.action_home_to_calendarFull));
        // Goes straight to the profile destination by its id rather than through an action.
        view.findViewById(R.id.btn_profile).setOnClickListener(v ->
                Navigation.findNavController(view).navigate(R.id.navigation_profile));

        fetchNews();
        fetchEvents();
    }

    private void fetchNews() {
        RetrofitClient.getApiService().getPosts().enqueue(new Callback<List<WpPost>>() {
            @Override
            public void onResponse(Call<List<WpPost>> call, Response<List<WpPost>> response) {
                // A response can arrive after the user has left the screen; without this check,
                // requireView and the list would be used on a detached fragment.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<WpPost> posts = response.body();
                    // NewsAdapter shows the date field as it stands, so the dates are rewritten
                    // before the adapter is set.
                    NewsFullFragment.formatDates(posts);
                    recyclerNews.setAdapter(new NewsAdapter(posts, post -> {
                        Bundle bundle = new Bundle();
                        // The key under which NewsDetailFragment reads the post back.
                        bundle.putSerializable("post_data", post);
                        Navigation.findNavController(requireView()).navigate(R.id.action_home_to_newsDetail, bundle);
                    }));
                } else {
                    Toast.makeText(getContext(), "Klarte ikke laste nyheter", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<WpPost>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The same merge of API and device events as the full calendar; a failed API call leaves the
     * device events.
     */
    private void fetchEvents() {
        // Read synchronously before the request starts, so both callbacks use the same list.
        List<CalendarEvent> localEvents = CalendarManager.getDeviceEvents(getContext());
        RetrofitClient.getApiService().getCalendarEvents().enqueue(new Callback<List<CalendarEvent>>() {
            @Override
            public void onResponse(Call<List<CalendarEvent>> call, Response<List<CalendarEvent>> response) {
                List<CalendarEvent> apiEvents = new ArrayList<>();
                // An unsuccessful response still reaches the merge with an empty API list, so the
                // device events show anyway.
                if (response.isSuccessful() && response.body() != null) {
                    for (CalendarEvent e : response.body()) {
                        CalendarManager.formatEventForUI(e);
                        apiEvents.add(e);
                    }
                }
                showComingEvents(CalendarManager.mergeAndSort(apiEvents, localEvents));
            }

            @Override
            public void onFailure(Call<List<CalendarEvent>> call, Throwable t) {
                // Here the device events go through unmerged, in the order CalendarManager
                // returned them.
                showComingEvents(localEvents);
            }
        });
    }

    private void showComingEvents(List<CalendarEvent> events) {
        // Both request callbacks end here, so this one check guards the calendar list and the
        // fragment manager.
        if (!isAdded()) return;
        // Raw dates start with "yyyy-MM-dd", so a string comparison keeps today's and later ones.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        List<CalendarEvent> coming = new ArrayList<>();
        for (CalendarEvent event : events) {
            // A raw date of today followed by a time shares its first ten characters with todayStr
            // and is longer, so compareTo returns a positive number and the event is kept whatever
            // its hour. The first three matches in list order are kept, and events without a raw
            // date are skipped.
            if (event.getRawDate() != null && event.getRawDate().compareTo(todayStr) >= 0 && coming.size() < COMING_EVENTS) {
                coming.add(event);
            }
        }
        recyclerCalendar.setAdapter(new CalendarAdapter(coming, event ->
                new CalendarDetailsBottomSheet(event).show(getParentFragmentManager(), "CalendarDetails")));
    }
}
