/*
 * Shows one handbook page: onViewCreated reads the page_id and page_title arguments, sets up the
 * toolbar and WebView, then fetchContent loads the page from the API. The page's title and HTML
 * content are wrapped in a document that carries CSS_STYLE and JS_SCRIPT, which turn "trekkspill"
 * sections into accordions. Every link tap in the WebView goes through handleLinkClick, which
 * returns true on every path, so the WebView never loads a link itself. Instead, a URL either
 * opens a form chosen by keywords, opens another handbook page found by its id or a server lookup,
 * or is handed to the in-app WebViewActivity or an external app.
 */
package com.branetor.kbsintranett;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandbookDetailFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;
    private int pageId;
    private String pageTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_handbook_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, pageId stays 0 and pageTitle null, so the toolbar falls back to
            // "Håndbok" and fetchContent requests page 0.
            pageId = getArguments().getInt("page_id");
            pageTitle = getArguments().getString("page_title");
        }

        // Oppsett Toolbar
        Toolbar toolbar = view.findViewById(R.id.detail_toolbar);
        toolbar.setTitle(pageTitle != null ? pageTitle : "Håndbok");
        // Back in the toolbar pops this destination off the navigation stack.
        toolbar.setNavigationOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        webView = view.findViewById(R.id.detail_webview);
        progressBar = view.findViewById(R.id.detail_loading);

        setupWebView();
        fetchContent();
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the accordion script in JS_SCRIPT. LOAD_NO_CACHE makes every
        // load bypass the WebView cache.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            // This overload and the String one below both route through handleLinkClick, so link
            // handling is the same whichever one the WebView calls.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleLinkClick(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLinkClick(url);
            }
        });
    }

    private boolean handleLinkClick(String url) {
        // Links ending in "#", such as anchor-only hrefs, are swallowed without navigating.
        if (url.endsWith("#")) return true;

        // Matching is by substring on the lowercased URL, and the first matching branch wins. A
        // URL containing both "vernerunde" and "sja" goes to form 2. Short keys like "/avvik" match
        // anywhere in the URL, and "sja" anywhere as a word of its own, so order matters.
        String lowerUrl = url.toLowerCase();
        // targetId stays 0 when no keyword matches. For example, ".../egenmelding-skjema/" becomes
        // 11. "sjekkliste-bil" needs both words to give 12, and "sja" must stand as its own word,
        // so "/sja/" gives 14 but "sjakk" does not.
        int targetId = 0;

        // --- SMART FORM GJENKJENNING (ID Matching) ---

        // 1. Ansatteopplysninger (ID 1)
        if (lowerUrl.contains("ansatteopplysninger")) targetId = 1;

        // 2. Vernerunde (ID 2)
        else if (lowerUrl.contains("vernerunde")) targetId = 2;

        // 3. Uønskede hendelser (ID 4)
        else if (lowerUrl.contains("uonsket-hendelse") || lowerUrl.contains("/ruh")) targetId = 4;

        // 4. Lån av verktøy (ID 5)
        else if (lowerUrl.contains("lan-av") || lowerUrl.contains("verktoy")) targetId = 5;

        // 5. Avviksmelding (ID 6)
        else if (lowerUrl.contains("avviksmelding") || lowerUrl.contains("/avvik")) targetId = 6;

        // 6. Kompetansebevis (ID 9)
        else if (lowerUrl.contains("sikkerhetskurs") || lowerUrl.contains("kompetansebevis")) targetId = 9;

        // 7. HMS-policy bekreftelse (ID 10)
        else if (lowerUrl.contains("hms-bekreftelse") || lowerUrl.contains("hms-policy")) targetId = 10;

        // 8. Egenmelding (ID 11)
        else if (lowerUrl.contains("egenmelding")) targetId = 11;

        // 9. Sjekkliste bil (ID 12)
        else if ((lowerUrl.contains("sjekkliste") && (lowerUrl.contains("bil") || lowerUrl.contains("kjoretoy")))) targetId = 12;

        // 10. SJA (ID 14)
        else if (lowerUrl.matches(".*\\bsja\\b.*") || lowerUrl.contains("jobbanalyse")) targetId = 14;

        // 11. Fraværsvarsel (ID 15)
        else if (lowerUrl.contains("fravaersvarsel") || lowerUrl.contains("fravarsvarsel")) targetId = 15;

        // 12. Refusjon (ID 16)
        else if (lowerUrl.contains("refusjon") || lowerUrl.contains("utlegg")) targetId = 16;

        // 13. Medarbeidersamtale (ID 21)
        else if (lowerUrl.contains("medarbeidersamtale")) targetId = 21;

        // 14. Medarbeiderundersøkelse (ID 22)
        else if (lowerUrl.contains("medarbeiderundersokelse")) targetId = 22;

        // Hvis vi fant en god match, gå dit
        if (targetId > 0) {
            // Opens the form screen with the matched id under "formId", the same key
            // FormsListFragment uses.
            Bundle args = new Bundle();
            args.putInt("formId", targetId);
            Navigation.findNavController(getView()).navigate(R.id.action_handbook_to_form, args);
            return true;
        }

        // --- ID LOOKUP TIL ANNEN HÅNDBOK-SIDE ---

        if ("intranet.example".equals(Uri.parse(url).getHost()) || url.startsWith("/")) {
            int extractedId = extractIdFromUrl(url);
            if (extractedId > 0) {
                navigateToPage(extractedId, "Laster...");
                return true;
            }

            // Otherwise the server is asked to resolve the URL. The method returns true at once
            // while the lookup runs, and the spinner covers the wait.
            progressBar.setVisibility(View.VISIBLE);
            RetrofitClient.getApiService().lookupPageId(url).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null) {
                        // The response's "id" field decides: above 0 opens that handbook page; 0
                        // or less, an error code, or a failed call opens the URL in
                        // WebViewActivity instead.
                        int id = response.body().get("id").getAsInt();
                        if (id > 0) navigateToPage(id, "Laster...");
                        else openExternal(url);
                    } else {
                        openExternal(url);
                    }
                }
                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    openExternal(url);
                }
            });
            return true;
        }

        // Nettleser for eksterne
        try {
            // Any other host goes to the system viewer; if no app handles it, a toast is shown and
            // the link is still consumed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Fant ingen app som kan åpne lenken", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * "Laster..." is only a placeholder toolbar title; the new page's fetchContent replaces it
     * with the title from the API. This uses the same action HandbookFragment uses to open a page.
     */
    private void navigateToPage(int id, String title) {
        Bundle args = new Bundle();
        args.putInt("page_id", id);
        args.putString("page_title", title);
        Navigation.findNavController(getView()).navigate(R.id.action_handbook_to_detail, args);
    }

    private void openExternal(String url) {
        // Opens the URL in the app's own WebViewActivity with a fixed title, rather than in the
        // system browser.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", "Firma Intranett");
        startActivity(intent);
    }

    private int extractIdFromUrl(String url) {
        // The key must follow "?" or "&" directly. "?p=42" and "&post=7" both give their number,
        // "?page_id=" with no digits gives no match and returns 0, and an id beyond int range also
        // returns 0.
        Pattern pattern = Pattern.compile("[?&](p|page_id|post)=([0-9]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            try { return Integer.parseInt(matcher.group(2)); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    // CSS for pene trekkspill
    private static final String CSS_STYLE = "<style>" +
            "body { font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif; color: #333333; line-height: 1.6; padding: 16px; margin: 0; }" +
            "h1 { color: #0069B3; font-size: 24px; border-bottom: 2px solid #0069B3; padding-bottom: 10px; margin-top: 0; }" +
            "p, ul, li { margin-bottom: 12px; }" +
            "a { color: #0069B3; font-weight: bold; text-decoration: none; }" +

            ".trekkspill { " +
            "   background-color: #fff; " +
            "   border: 1px solid #ddd; " +
            "   border-radius: 4px; " +
            "   max-height: 58px; " + // Lukket høyde
            "   overflow: hidden; " +
            "   transition: max-height 0.4s ease; " +
            "   margin-top: 32px; " + // STOR LUFT over
            "   margin-bottom: 16px; " +
            "}" +

            ".trekkspill > a[id^='fl-accordion--label-'] { " +
            "   display: flex; " +
            "   justify-content: space-between; " +
            "   align-items: center; " +
            "   background-color: #f2f2f2; " +
            "   color: #0069B3; " +
            "   padding: 15px; " +
            "   font-weight: bold; " +
            "   cursor: pointer; " +
            "   width: 100%; " +
            "   height: 58px; " +
            "   box-sizing: border-box; " +
            "   pointer-events: auto; " +
            "}" +

            ".trekkspill > a[id^='fl-accordion--label-']::after { " +
            "   content: '+'; " +
            "   font-size: 24px; " +
            "   font-weight: bold; " +
            "   color: #0069B3; " +
            "}" +

            ".trekkspill.open { " +
            "   max-height: 4000px; " + // Åpen høyde
            "   overflow: visible; " +
            "   border-color: #0069B3; " +
            "}" +

            ".trekkspill.open > a[id^='fl-accordion--label-'] { " +
            "   background-color: #0069B3; " +
            "   color: #ffffff; " +
            "}" +
            ".trekkspill.open > a[id^='fl-accordion--label-']::after { " +
            "   content: '-'; " +
            "   color: #ffffff; " +
            "}" +

            ".trekkspill > a[id^='fl-accordion--icon-'] { display: none !important; }" +
            ".trekkspill > h2 { display: none; }" +

            ".trekkspill > p, .trekkspill > ul, .trekkspill > div { padding: 10px 15px; }" +
            "</style>";

    // JavaScript for trekkspill med AUTOSCROLL
    private static final String JS_SCRIPT = "<script>" +
            "document.onclick = function(e) {\n" +
            "    var target = e.target.closest('a[id^=\"fl-accordion--label-\"]');\n" +
            "    \n" +
            "    if (target) {\n" +
            "        e.preventDefault();\n" +
            "        \n" +
            "        var currentBox = target.closest('.trekkspill');\n" +
            "        \n" +
            "        if (currentBox) {\n" +
            "            var wasOpen = currentBox.classList.contains('open');\n" +
            "            \n" +
            "            // LUKK ALLE ANDRE\n" +
            "            var allOpenBoxes = document.querySelectorAll('.trekkspill.open');\n" +
            "            allOpenBoxes.forEach(function(box) {\n" +
            "                box.classList.remove('open');\n" +
            "            });\n" +
            "            \n" +
            "            // ÅPNE DEN VALGTE\n" +
            "            if (!wasOpen) {\n" +
            "                currentBox.classList.add('open');\n" +
            "                \n" +
            "                // AUTOSCROLL: Økt til 300ms for å vente på CSS-animasjonen\n" +
            "                setTimeout(function() {\n" +
            "                    currentBox.scrollIntoView({behavior: 'smooth', block: 'start'});\n" +
            "                }, 300);\n" +
            "            }\n" +
            "        }\n" +
            "        return false;\n" +
            "    }\n" +
            "};" +
            "</script>";

    /**
     * In the generated page, a closed .trekkspill is clipped to 58px so only its label link shows.
     * The script toggles the "open" class on label taps, closing every other open box first, then
     * scrolls the opened box into view after 300ms.
     */
    private void fetchContent() {
        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getHandbookPage(pageId).enqueue(new Callback<HandbookPage>() {
            @Override
            public void onResponse(@NonNull Call<HandbookPage> call, @NonNull Response<HandbookPage> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);

                if (response.isSuccessful() && response.body() != null) {
                    HandbookPage page = response.body();

                    if (getView() != null) {
                        Toolbar toolbar = getView().findViewById(R.id.detail_toolbar);
                        // The toolbar switches to the title from the server, replacing the
                        // argument title or the "Laster..." placeholder.
                        if (toolbar != null) toolbar.setTitle(page.title);
                    }

                    // Generer HTML med CSS og JS
                    String htmlData = "<!DOCTYPE html><html><head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                            CSS_STYLE + JS_SCRIPT +
                            "</head><body>" +
                            "<h1>" + page.title + "</h1>";

                    // When the page has no content, a "no content found" paragraph is shown under
                    // the heading.
                    if (page.content != null) {
                        htmlData += page.content;
                    } else {
                        htmlData += "<p>Ingen innhold funnet.</p>";
                    }

                    htmlData += "</body></html>";

                    webView.loadDataWithBaseURL("https://intranet.example", htmlData, "text/html", "UTF-8", null);
                } else {
                    // On an error status the WebView stays empty; only a toast reports it.
                    Toast.makeText(getContext(), "Kunne ikke laste innhold.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<HandbookPage> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
