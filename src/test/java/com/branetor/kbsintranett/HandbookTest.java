/*
 * Drives the handbook screens against the stub server: the item grid and its search box, a page
 * shown in a WebView with its title and accordion markup, and where each tapped link leads,
 * whether a form by its slug, a page by id or by slug lookup, the in-app WebViewActivity or an
 * outside app. Links are fed straight to the page's WebViewClient through follow, and most tests
 * start from the "HMS-rutiner" page opened through openPage. Further tests cover a handbook that
 * is not found and WebViewActivity on its own.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HandbookTest extends AppTestSupport {

    @Test
    public void gridShowsTheItemsAndSearchNarrowsThem() {
        RecyclerView grid = openHandbook();
        // Six items before any search.
        assertEquals(6, grid.getAdapter().getItemCount());

        EditText search = activity.findViewById(R.id.search_field);
        // The search ignores case: "BIL" keeps only "Bilhold".
        search.setText("BIL");
        idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(shownTexts(grid).contains("Bilhold"));
        search.setText("helse");
        // Asserted before idle, so the filter must take effect as soon as the text changes.
        assertEquals(1, grid.getAdapter().getItemCount());
        idle();

        // Back from a page, the newly fetched grid takes the box's text.
        clickText(grid, "Bedriftshelsetjeneste");
        // Going back builds a new grid, which has to apply the search text already in the box.
        nav().navigateUp();
        idle();
        RecyclerView again = activity.findViewById(R.id.recycler_handbook);
        waitFor(() -> again.getAdapter() != null);
        assertEquals("helse", ((EditText) activity.findViewById(R.id.search_field)).getText().toString());
        assertEquals(1, again.getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.search_field)).setText("");
        // Clearing the box brings back all six items at once.
        assertEquals(6, again.getAdapter().getItemCount());
    }

    @Test
    public void pageOpensWithItsTitleAndAccordionContent() {
        WebView page = openPage("HMS-rutiner");

        assertEquals("HMS-rutiner", toolbarTitle());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The page is loaded as data with the intranet's address as base, so relative links in it
        // resolve to that host.
        assertEquals("https://intranet.example", loaded.baseUrl);
        assertTrue(loaded.data.contains("<h1>HMS-rutiner</h1>"));
        assertTrue(loaded.data.contains(".trekkspill.open"));
        // The HTML must carry the page's h1, the style rule for an open accordion and the
        // accordion block wrapping the link label.
        assertTrue(loaded.data.contains("<div class=\"trekkspill\"><a id=\"fl-accordion--label-1\""));
    }

    @Test
    public void formLinkOpensTheForm() {
        WebView page = openPage("HMS-rutiner");
        follow(page, "https://intranet.example/skjema/avviksmelding/");
        assertEquals(R.id.navigation_forms_detail, destination());
        // The form slug "avviksmelding" is mapped to form id 6.
        assertEquals(6, currentFragment().requireArguments().getInt("formId"));
    }

    @Test
    public void intranetLinksOpenPagesByIdOrByLookup() {
        WebView page = openPage("HMS-rutiner");
        follow(page, "https://intranet.example/?page_id=12");
        assertEquals(R.id.navigation_handbook_detail, destination());
        // An id in the query opens the handbook page directly; the wait is for its title to be
        // loaded.
        waitFor(() -> "Bilhold".equals(toolbarTitle()));

        page = activity.findViewById(R.id.detail_webview);
        follow(page, "https://intranet.example/handbok/personalhandbok/");
        // A path without an id is resolved by lookup, here to page 13.
        waitFor(() -> currentFragment().requireArguments().getInt("page_id") == 13);
        waitFor(() -> "Personalhåndbok".equals(toolbarTitle()));
    }

    @Test
    public void unknownIntranetLinkOpensTheInAppWebViewAndOutsideLinksABrowser() {
        WebView page = openPage("HMS-rutiner");
        follow(page, "https://intranet.example/om-oss/");
        // The in-app web view is started only after the lookup fails, so the test waits for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://intranet.example/om-oss/", inApp.getStringExtra("extra_url"));

        // A link to another host goes out as ACTION_VIEW with the link as data.
        follow(page, "https://www.arbeidstilsynet.no/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.arbeidstilsynet.no/", browser.getDataString());

        // A link that no app on the device can open says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow(page, "ukjent:lenke");
        assertEquals("Fant ingen app som kan åpne lenken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkRulesKeywordOrderAndIdsInTheQuery() {
        WebView page = openPage("HMS-rutiner");
        // "vernerunde" is checked before "sja".
        follow(page, "https://intranet.example/skjema/vernerunde-sja/");
        assertEquals(2, currentFragment().requireArguments().getInt("formId"));
        nav().navigateUp();
        idle();

        page = activity.findViewById(R.id.detail_webview);
        // The id is read from the "p" parameter even when another parameter comes before it.
        follow(page, "https://intranet.example/nyhet?lang=no&p=14");
        assertEquals(14, currentFragment().requireArguments().getInt("page_id"));

        // A number too large for an id is no id: the lookup finds nothing and the web view opens.
        page = activity.findViewById(R.id.detail_webview);
        // 99999999999 does not fit an int, so it is not taken as an id; the lookup fails and
        // WebViewActivity opens instead.
        follow(page, "https://intranet.example/?page_id=99999999999");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingHandbookSaysSo() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        // The base address is set through a system property and the cached client cleared, so the
        // handbook request goes to a path the server does not know.
        System.setProperty("kbs.baseUrl", stub.baseUrl() + "missing/");
        RetrofitClient.clearClient();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_handbook);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The 404 message names the parent page the handbook is read from.
        assertEquals("Kunne ikke laste håndboken. Kode: 404\n(Fant ikke foreldresiden 'interninstruks-hms')",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewActivityLoadsItsUrlUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra_url", "https://intranet.example/om-oss/")
                .putExtra("extra_title", "Firma Intranett");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("https://intranet.example/om-oss/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        assertEquals("Firma Intranett", toolbar.getTitle().toString());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Tapping the toolbar's image button, its navigation button, must finish the activity.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(web.isFinishing());
    }

    private RecyclerView openHandbook() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.navigation_handbook);
        idle();
        RecyclerView grid = activity.findViewById(R.id.recycler_handbook);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return grid;
    }

    private WebView openPage(String title) {
        clickText(openHandbook(), title);
        assertEquals(R.id.navigation_handbook_detail, destination());
        WebView page = activity.findViewById(R.id.detail_webview);
        // The page is ready once HTML has been loaded into the WebView.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    /** What the WebView does when a link in the page is tapped. */
    @SuppressWarnings("deprecation")
    private static void follow(WebView page, String url) {
        // Each link the tests follow must be taken over by the app, which the true return shows,
        // and not loaded by the WebView itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        idle();
    }

    private String toolbarTitle() {
        CharSequence title = ((Toolbar) activity.findViewById(R.id.detail_toolbar)).getTitle();
        // A missing title is returned as null, so equality checks in waits fail instead of
        // throwing.
        return title != null ? title.toString() : null;
    }
}
