/*
 * Checks the home screen's news and coming events, and the full news list with its category chips,
 * against posts served by the stub server. Both lists open a post's detail when a row is tapped,
 * and the home buttons lead to the full news list, the full calendar and the profile. Date
 * formatting is called directly, and stopping the server shows the failed-load toast.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestSupport {

    @Test
    public void homeShowsNewsAndComingEventsAndItsButtonsLeadOn() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        RecyclerView news = activity.findViewById(R.id.recycler_news);
        RecyclerView events = activity.findViewById(R.id.recycler_calendar);
        waitFor(() -> news.getAdapter() != null && events.getAdapter() != null);

        // Ten posts on the home screen; after idle all ten rows are laid out.
        assertEquals(10, news.getAdapter().getItemCount());
        idle();
        assertEquals(10, news.getChildCount());
        assertTrue(shownTexts(news).contains("Ny rutine for avviksmelding"));
        // Three coming events are expected.
        assertEquals(3, events.getAdapter().getItemCount());

        click(R.id.btn_view_all_news);
        assertEquals(R.id.navigation_news_full, destination());
        // Each button is tried from home, so the test goes back up before the next one.
        nav().navigateUp();
        idle();
        click(R.id.btn_view_all_calendar);
        assertEquals(R.id.navigation_calendar_full, destination());
        nav().navigateUp();
        idle();
        click(R.id.btn_profile);
        assertEquals(R.id.navigation_profile, destination());
    }

    @Test
    public void homePostOpensItsDetail() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        RecyclerView news = activity.findViewById(R.id.recycler_news);
        waitFor(() -> news.getChildCount() > 0);
        news.getChildAt(0).performClick();
        idle();

        assertEquals(R.id.navigation_news_detail, destination());
        assertEquals("Ny rutine for avviksmelding", text(R.id.detail_title));
        assertEquals("HMS", text(R.id.detail_category));
        assertEquals("Kari Nordmann", text(R.id.detail_author));
        // The post's date is shown as day, short month and year.
        assertEquals("15. Dec 2026", text(R.id.detail_date));
        assertTrue(text(R.id.detail_content).startsWith("Fra nå av meldes alle avvik i appen."));
    }

    @Test
    public void newsListFiltersByCategoryAndBackToAll() {
        RecyclerView list = openAllNews();
        // The full list holds twelve posts.
        assertEquals(12, list.getAdapter().getItemCount());

        RecyclerView chips = activity.findViewById(R.id.recycler_categories);
        clickText(chips, "Bilhold");
        // The "Bilhold" chip keeps these two posts, in this order.
        assertEquals(Arrays.asList("Vinterdekk på firmabilene", "Oppdatert kjørebok"), titles(list));
        // The chosen chip's text turns white and the "Alle" chip's text keeps the logo blue.
        assertEquals(Color.WHITE, ((TextView) findText(chips, "Bilhold")).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.kbs_logo_blue), findText(chips, "Alle").getCurrentTextColor());

        clickText(chips, "Alle");
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void newsListPostOpensItsDetail() {
        RecyclerView list = openAllNews();
        RecyclerView chips = activity.findViewById(R.id.recycler_categories);
        clickText(chips, "Fest og moro");
        list.getChildAt(0).performClick();
        idle();

        assertEquals(R.id.navigation_news_detail, destination());
        assertEquals("Julebordet nærmer seg", text(R.id.detail_title));
        assertTrue(text(R.id.detail_content).contains("Husk påmelding innen fredag."));
    }

    @Test
    public void postWithoutCategoryDatesAndFailedLoad() {
        RecyclerView list = openAllNews();
        // The oldest post has no category.
        list.scrollToPosition(11);
        idle();
        assertTrue(shownTexts(list).contains(WpPost.NO_CATEGORY));

        WpPost raw = new WpPost();
        raw.date = "2026-01-31T23:30:00";
        WpPost broken = new WpPost();
        broken.date = "i går";
        NewsFullFragment.formatDates(Arrays.asList(raw, broken));
        // The time is 23:30 and the date stays the 31st, not the next day; the value is rewritten
        // in place.
        assertEquals("31. Jan 2026", raw.date);
        // A date that does not parse is left as it was.
        assertEquals("i går", broken.date);

        nav().navigateUp();
        idle();
        // With the server stopped, opening the full list again fails and shows the network toast.
        stub.stop();
        click(R.id.btn_view_all_news);
        waitFor(() -> "Nettverksfeil".equals(ShadowToast.getTextOfLatestToast()));
    }

    private RecyclerView openAllNews() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        click(R.id.btn_view_all_news);
        RecyclerView list = activity.findViewById(R.id.recycler_news_full);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private List<String> titles(RecyclerView list) {
        // Lets layout finish first, so the rows read are those for the current filter; only
        // attached rows are read.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.news_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
