/*
 * Shows the full news list under a sideways row of category labels. onViewCreated sets up the two
 * RecyclerViews and the back button, then fetchAllNews loads up to 50 posts asynchronously. Each
 * post's date is rewritten in place by formatDates, and the posts go into a NewsAdapter. Tapping a
 * category calls filterNews, which builds a subset from allPosts and hands it to the existing
 * adapter, so filtering only has an effect after a successful load. Tapping a post opens the
 * detail screen with the post passed as a serializable argument.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFullFragment extends Fragment {
    private RecyclerView recyclerViewNews, recyclerViewCategories;
    private ProgressBar progressBar;
    private NewsAdapter newsAdapter;
    /**
     * Master list that is never filtered: it starts empty, is replaced by the response body, and
     * every filter starts again from it.
     */
    private List<WpPost> allPosts = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_full, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerViewNews = view.findViewById(R.id.recycler_news_full);
        recyclerViewCategories = view.findViewById(R.id.recycler_categories);
        progressBar = view.findViewById(R.id.loading_news_full);
        ImageView btnBack = view.findViewById(R.id.btn_back_news);

        recyclerViewNews.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // Horizontal orientation makes the categories scroll sideways as one row.
        recyclerViewCategories.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Categories are shown before any posts exist, so early taps reach filterNews while
        // newsAdapter is still null and are ignored.
        setupCategories();

        btnBack.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        fetchAllNews();
    }

    /**
     * Each label except "Alle" must equal a post's getCategoryName() exactly to match anything in
     * filterNews.
     */
    private void setupCategories() {
        // Faste kategorier, "Alle" viser alle nyheter
        List<String> mainCategories = Arrays.asList(
            "Alle", "Avtaler og invitasjoner", "BHT", "Bilhold", "Cordel", 
            "Ferieavvikling", "Fest og moro", "Generell drift", "HMS", 
            "IT og sikkerhet", "Miljøfyrtårn", "Møtereferat", "SMX"
        );

        // The adapter reports the tapped label back through filterNews.
        CategoryAdapter categoryAdapter = new CategoryAdapter(mainCategories, this::filterNews);
        recyclerViewCategories.setAdapter(categoryAdapter);
    }

    private void fetchAllNews() {
        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getAllPosts().enqueue(new Callback<List<WpPost>>() {
            @Override
            public void onResponse(Call<List<WpPost>> call, Response<List<WpPost>> response) {
                // The response can arrive after the fragment has left its activity. Returning
                // early keeps it from touching views or a null context.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    allPosts = response.body();
                    formatDates(allPosts);
                    
                    // The adapter gets its own copy of the list, so updateList can replace its
                    // contents without changing allPosts.
                    newsAdapter = new NewsAdapter(new ArrayList<>(allPosts), post -> {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("post_data", post);
                        // getView() is read at tap time, when the view is shown.
                        Navigation.findNavController(getView()).navigate(R.id.action_newsFull_to_newsDetail, bundle);
                    });
                    recyclerViewNews.setAdapter(newsAdapter);
                } else {
                    Toast.makeText(getContext(), "Klarte ikke laste nyheter", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<List<WpPost>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void filterNews(String categoryName) {
        // Stays null until the first successful load.
        if (newsAdapter == null) return;
        
        List<WpPost> filtered = new ArrayList<>();
        // "Alle" copies every post. Any other name keeps only exact, case-sensitive matches: "HMS"
        // keeps posts whose category is "HMS" but not ones whose category is "hms".
        if (categoryName.equals("Alle")) {
            filtered.addAll(allPosts);
        } else {
            for (WpPost post : allPosts) {
                if (post.getCategoryName().equals(categoryName)) {
                    filtered.add(post);
                }
            }
        }
        newsAdapter.updateList(filtered);
    }

    /**
     * Turns each yyyy-MM-ddTHH:mm:ss string into day, abbreviated month and year. Both formats use
     * Oslo time, so the day does not shift, and month names follow the device locale. A date that
     * fails to parse is left as it was, and a null date fails too. A date already reformatted also
     * fails to parse, so a second call changes nothing.
     */
    static void formatDates(List<WpPost> posts) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        input.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        
        SimpleDateFormat output = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        output.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        
        for (WpPost post : posts) {
            try {
                post.date = output.format(input.parse(post.date));
            } catch (Exception ignored) {}
        }
    }
}
