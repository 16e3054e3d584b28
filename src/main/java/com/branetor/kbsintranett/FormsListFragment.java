/*
 * Fetches the form list from the API and keeps each form whose getIsActive() is true and whose id
 * is neither 10 nor 18. It sorts those by the number at the start of the title and shows one
 * full-width button per form, which opens the form screen with that id. onCreateView puts a
 * spinner and a hidden error view into formsContainer, then calls fetchFormsList, and a
 * swipe-to-refresh calls it again. populateList and showError both clear formsContainer first, so
 * it ends up holding either the buttons or one red message. Both callbacks stop early once the
 * fragment is detached.
 */
package com.branetor.kbsintranett;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormsListFragment extends Fragment {

    private LinearLayout formsContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView errorText; // For å vise feilmeldinger i UI

    // Pre-compiled pattern for å hente ut tall fra starten av tittelen (f.eks "2." eller "10 ")
    private static final Pattern TITLE_NUMBER_PATTERN = Pattern.compile("^(\\d+)[.\\s-]+\\s*(.*)");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forms_list, container, false);

        formsContainer = view.findViewById(R.id.forms_container);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);

        // The spinner is built in code rather than taken from the layout, so it sits inside
        // formsContainer and is cleared along with everything else on the first render.
        progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        progressBar.setLayoutParams(params);
        formsContainer.addView(progressBar);

        // Forbered error text view
        errorText = new TextView(getContext());
        errorText.setTextColor(Color.RED);
        errorText.setVisibility(View.GONE);
        errorText.setPadding(20, 20, 20, 20);
        formsContainer.addView(errorText);

        // A pull-to-refresh runs the same fetch again; both callbacks turn off the refresh
        // indicator.
        swipeRefreshLayout.setOnRefreshListener(this::fetchFormsList);

        fetchFormsList();

        return view;
    }

    private void fetchFormsList() {
        // showError builds its own new TextView, so this field only matters while the view added
        // in onCreateView is still in the container.
        if (errorText != null) errorText.setVisibility(View.GONE);

        WordPressApiService apiService = RetrofitClient.getApiService();

        apiService.getFormsList().enqueue(new Callback<List<GravityForm>>() {
            @Override
            public void onResponse(Call<List<GravityForm>> call, Response<List<GravityForm>> response) {
                // The response can arrive after the user leaves; without this guard getContext()
                // and the views could belong to a detached fragment.
                if (!isAdded()) return;

                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    List<GravityForm> rawForms = response.body();
                    List<GravityForm> activeForms = new ArrayList<>();

                    for (GravityForm form : rawForms) {
                        // 1. Må være AKTIV
                        // 2. ID må IKKE være 10 eller 18
                        if (form.getIsActive() && form.id != 10 && form.id != 18) {
                            activeForms.add(form);
                        }
                    }

                    // Sorter listen basert på nummeret i starten av tittelen
                    Collections.sort(activeForms, new Comparator<GravityForm>() {
                        @Override
                        public int compare(GravityForm f1, GravityForm f2) {
                            // Titles with no leading number map to 9999, so they sort after the
                            // numbered ones. Numbers are compared as integers, so "2." comes
                            // before "10", unlike a string sort. Collections.sort is stable, so
                            // equal numbers keep the server's order.
                            int n1 = extractNumber(f1.title);
                            int n2 = extractNumber(f2.title);
                            return Integer.compare(n1, n2);
                        }
                    });

                    // populateList shows the message "no active forms" when the filter leaves
                    // nothing.
                    populateList(activeForms);

                } else {
                    String msg = "Kunne ikke hente skjemaer. Kode: " + response.code();
                    // For 401 and 403 the message adds a hint to log out and back in.
                    if (response.code() == 401 || response.code() == 403) {
                        msg += "\n(Mangler tilgang. Prøv å logge ut og inn igjen.)";
                    }
                    showError(msg);
                }
            }

            @Override
            public void onFailure(Call<List<GravityForm>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                showError("Nettverksfeil: " + t.getMessage());
            }
        });
    }

    private void populateList(List<GravityForm> forms) {
        // This clears the spinner and error view, so repeated refreshes replace the buttons
        // instead of appending duplicates.
        formsContainer.removeAllViews();

        if (forms.isEmpty()) {
            showError("Ingen aktive skjemaer funnet.");
            return;
        }

        for (GravityForm form : forms) {
            int formId = form.id;

            // When the pattern matches the trimmed title, this uses group 2; otherwise it keeps
            // the original, untrimmed title.
            String displayTitle = cleanTitle(form.title); // Vis tittelen uten nummer

            addFormButton(formsContainer, displayTitle, formId);
        }
    }

    private void addFormButton(LinearLayout container, String title, int formId) {
        Button btn = new Button(getContext());
        btn.setText(title);
        btn.setBackgroundColor(Color.parseColor("#0069B3")); // BLÅ
        btn.setTextColor(Color.WHITE);
        btn.setPadding(30, 30, 30, 30);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 20); // Litt mellomrom
        btn.setLayoutParams(params);

        btn.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // HandbookDetailFragment passes form ids to the form screen under the same "formId"
            // key.
            args.putInt("formId", formId);
            Navigation.findNavController(v).navigate(R.id.action_formsListFragment_to_formsDetailFragment, args);
        });

        container.addView(btn);
    }

    private void showError(String message) {
        // Guards calls made before onCreateView has set the container.
        if (formsContainer == null) return;
        formsContainer.removeAllViews();
        TextView tv = new TextView(getContext());
        tv.setText(message);
        tv.setTextColor(Color.RED);
        tv.setTextSize(16);
        formsContainer.addView(tv);
    }

    /**
     * Henter ut tallet fra starten av tittelen for sortering.
     */
    private int extractNumber(String title) {
        if (title == null) return 9999;
        // The title is trimmed first because the pattern is anchored at the start, so " 3. X"
        // still yields 3.
        Matcher matcher = TITLE_NUMBER_PATTERN.matcher(title.trim());
        if (matcher.find()) {
            try {
                // Group 1 is all digits, so parsing only fails when the value is beyond int range,
                // for example "99999999999. X", which then sorts last.
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return 9999;
            }
        }
        return 9999;
    }

    /**
     * Fjerner tallet og punktum/strek fra starten av tittelen for visning.
     * F.eks: "2. Medarbeidersamtale" -> "Medarbeidersamtale"
     */
    private String cleanTitle(String title) {
        // A null title shows as an empty button label.
        if (title == null) return "";
        Matcher matcher = TITLE_NUMBER_PATTERN.matcher(title.trim());
        if (matcher.find()) {
            // Returnerer den andre gruppen (selve teksten etter tallet/separatoren)
            return matcher.group(2);
        }
        return title;
    }
}
