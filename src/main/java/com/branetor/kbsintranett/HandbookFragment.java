/*
 * Shows the handbook menu as a two-column grid with a search box. onViewCreated wires up the views
 * and a TextWatcher, then fetches the items once. On success it creates a HandbookAdapter whose
 * click handler opens the detail page with the "page_id" and "page_title" arguments that
 * HandbookDetailFragment reads. On an error status or network failure only a toast is shown, and
 * the grid stays empty.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandbookFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText searchField;
    private HandbookAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_handbook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler_handbook);
        progressBar = view.findViewById(R.id.progressBar);
        searchField = view.findViewById(R.id.search_field);

        // Rutenett med to kolonner
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // Koble tekstboksen til adapteren
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter exists only after the first successful response; a new adapter takes
                // the box's current text when it is created.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }
        });

        // The handbook is fetched only once, when the view is created; this screen has no refresh
        // control.
        fetchHandbook();
    }

    private void fetchHandbook() {
        WordPressApiService apiService = RetrofitClient.getApiService();

        apiService.getHandbookItems().enqueue(new Callback<List<HandbookItem>>() {
            @Override
            public void onResponse(@NonNull Call<List<HandbookItem>> call, @NonNull Response<List<HandbookItem>> response) {
                // The callback can arrive after the fragment is detached; this guard keeps it from
                // touching views or getContext() after that.
                if (!isAdded()) return;

                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful() && response.body() != null) {
                    List<HandbookItem> menuItems = response.body();

                    // Each tap passes the item's id and title under the keys
                    // HandbookDetailFragment reads in onViewCreated.
                    adapter = new HandbookAdapter(menuItems, item -> {
                        Bundle args = new Bundle();
                        args.putInt("page_id", item.getId());
                        args.putString("page_title", item.getTitle());
                        Navigation.findNavController(getView()).navigate(R.id.action_handbook_to_detail, args);
                    });
                    // The filter is applied before attaching the adapter, so any text typed during
                    // loading, which the watcher skipped while adapter was null, is respected.
                    adapter.filter(searchField.getText().toString());
                    recyclerView.setAdapter(adapter);
                } else {
                    String msg = "Kunne ikke laste håndboken. Kode: " + response.code();
                    // A 404 adds a hint that the parent page 'interninstruks-hms' was not found;
                    // other codes show only the number.
                    if (response.code() == 404) {
                        msg += "\n(Fant ikke foreldresiden 'interninstruks-hms')";
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<HandbookItem>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
