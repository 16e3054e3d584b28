/*
 * Checks the calendar both as shown and as computed. This covers the full list merged from the
 * site and the device calendar, the details sheet, the reminder worker, and the static formatting
 * and merge helpers. The UI tests sign in, open the full calendar from Home and read the adapter's
 * private event list by reflection. They therefore see every event in the adapter's order, not
 * just the rows laid out. The worker test runs three requests on the same WorkManager, and the
 * second run's outcome depends on the first one having posted its notification.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends AppTestSupport {

    @Test
    public void fullCalendarMergesBothSourcesInDateOrderAndScrollsToToday() throws Exception {
        RecyclerView list = openFullCalendar();
        List<CalendarEvent> events = shownEvents(list);
        List<String> titles = new ArrayList<>();
        for (CalendarEvent e : events) titles.add(e.getTitle());

        // The stand-in site's events and the organisation account's device events, not the private one.
        assertTrue(titles.containsAll(Arrays.asList("Julebord", "Fagdag", "Brannøvelse", "Kundemøte", "Vernerunde", "Kurs i førstehjelp")));
        assertFalse(titles.contains("Tannlege"));
        // Device dates put a T between date and time, while site dates use a space. The T is
        // replaced because it sorts after a space: unchanged, a device event at 09:00 would sort
        // after a site event at 18:00 on the same day.
        for (int i = 1; i < events.size(); i++) {
            assertTrue(events.get(i - 1).getRawDate().replace('T', ' ').compareTo(events.get(i).getRawDate().replace('T', ' ')) <= 0);
        }
        // Formats in the default zone, which setup sets to Europe/Oslo, so today agrees with the
        // app's own date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        int firstFromToday = 0;
        while (events.get(firstFromToday).getRawDate().compareTo(today) < 0) firstFromToday++;
        // The list must be scrolled so that the first event from today is the top visible row.
        assertEquals(firstFromToday, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void detailsSheetShowsTheEventAndHidesEmptyRows() {
        RecyclerView list = openFullCalendar();
        clickText(list, "Brannøvelse");
        View sheet = sheet();
        // The expected time text is built from the same event object the adapter formatted, so the
        // check does not depend on when the test runs.
        CalendarEvent fire = find(shownEvents(list), "Brannøvelse");

        assertEquals("Brannøvelse", ((TextView) sheet.findViewById(R.id.sheet_title)).getText().toString());
        assertEquals(fire.getTime() + " (" + fire.getDay() + ". " + fire.getMonth() + ")",
                ((TextView) sheet.findViewById(R.id.sheet_time)).getText().toString());
        assertTrue(fire.getTime().startsWith("Kl. "));
        TextView desc = sheet.findViewById(R.id.sheet_desc);
        assertEquals("Møt ved samlingsplassen. Se HMS-rutiner.", desc.getText().toString());
        // A movement method is what makes links in the description tappable.
        assertTrue(desc.getMovementMethod() != null);
        assertEquals("Sted: Hovedkontoret", ((TextView) sheet.findViewById(R.id.sheet_location)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_add_to_calendar).getVisibility());

        ((DialogFragment) currentFragment().getParentFragmentManager().findFragmentByTag("CalendarDetails")).dismissNow();
        // This event has no description or location, so those rows are hidden rather than shown
        // empty.
        clickText(list, "Styremøte");
        assertEquals(View.GONE, sheet().findViewById(R.id.sheet_desc).getVisibility());
        assertEquals(View.GONE, sheet().findViewById(R.id.sheet_location).getVisibility());

        // A rotation rebuilds the open sheet with its event.
        controller.recreate();
        // recreate returns a new activity; sheet() then finds the dialog again by its tag in the
        // new fragment manager.
        activity = controller.get();
        assertEquals("Styremøte", ((TextView) sheet().findViewById(R.id.sheet_title)).getText().toString());
    }

    @Test
    public void networkFailureShowsDeviceEventsOrTheEmptyMessage() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        // With the server stopped, only the device source remains; three is the count of device
        // events left after the private calendar is excluded.
        stub.stop();
        click(R.id.btn_view_all_calendar);
        RecyclerView list = activity.findViewById(R.id.recycler_full_calendar);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());

        nav().navigateUp();
        idle();
        // Denying calendar access empties the device source too, so both sources are empty and the
        // empty message must show.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        click(R.id.btn_view_all_calendar);
        TextView empty = activity.findViewById(R.id.empty_view_calendar);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Ingen hendelser funnet.", empty.getText().toString());
    }

    @Test
    public void workerNotifiesOnceForAnEventStartingWithinHalfAnHour() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest first = OneTimeWorkRequest.from(NotificationWorker.class);
        // getResult().get() waits only until the request is enqueued, not until it has run, hence
        // the wait that follows.
        workManager.enqueue(first).getResult().get();
        waitFor(() -> state(workManager, first).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(workManager, first));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Only the fire drill, 10 minutes ahead; not the board meeting in 2 hours nor the meeting that started.
        assertEquals(1, posted.size());
        assertEquals("Brannøvelse", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Reads the site's events directly to get the drill's real start time, so the expected
        // text matches it.
        CalendarEvent drill = find(RetrofitClient.getApiService().getCalendarEvents().execute().body(), "Brannøvelse");
        // substring(11, 16) takes HH:mm from a "yyyy-MM-dd HH:mm:ss" string, for example 18:00
        // from a date followed by 18:00:00.
        assertEquals("Starter kl " + drill.getRawDate().substring(11, 16), posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        OneTimeWorkRequest second = OneTimeWorkRequest.from(NotificationWorker.class);
        workManager.enqueue(second).getResult().get();
        waitFor(() -> state(workManager, second).isFinished());
        // Still one: the second run posts nothing new for the drill it has already notified about.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        stub.stop();
        OneTimeWorkRequest offline = OneTimeWorkRequest.from(NotificationWorker.class);
        workManager.enqueue(offline).getResult().get();
        // With the site unreachable the worker does not finish; returning to ENQUEUED is how
        // WorkManager shows that a retry was asked for.
        waitFor(() -> state(workManager, offline) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void formatEventForUiReadsTheThreeShapesAndMarksBadDates() {
        // A date-only string is treated as an all-day event.
        CalendarEvent allDay = new CalendarEvent("Fagdag", "2026-12-24", "2026-12-26", null, null);
        CalendarManager.formatEventForUI(allDay);
        assertEquals("24", allDay.getDay());
        assertTrue(allDay.getMonth().startsWith("DES"));
        assertEquals("Hele dagen", allDay.getTime());

        // A start and end in the space format give a time range.
        CalendarEvent site = new CalendarEvent("Julebord", "2026-12-04 18:00:00", "2026-12-04 23:30:00", null, null);
        CalendarManager.formatEventForUI(site);
        assertEquals("04", site.getDay());
        assertEquals("Kl. 18:00 - 23:30", site.getTime());

        // The device format with no end gives only the start time.
        CalendarEvent device = new CalendarEvent("Kundemøte", "2026-12-05T09:15:00", null, null, null);
        CalendarManager.formatEventForUI(device);
        assertEquals("Kl. 09:15", device.getTime());

        // An empty end cannot be parsed, so all three fields get marker values instead of a
        // partial result.
        CalendarEvent badEnd = new CalendarEvent("Feil", "2026-12-04 18:00:00", "", null, null);
        CalendarManager.formatEventForUI(badEnd);
        assertEquals(Arrays.asList("??", "???", "Feil dato"), Arrays.asList(badEnd.getDay(), badEnd.getMonth(), badEnd.getTime()));

        CalendarEvent noDate = new CalendarEvent("Uten dato", null, null, null, null);
        CalendarManager.formatEventForUI(noDate);
        // A null start leaves the fields unset rather than marking them as bad.
        assertNull(noDate.getTime());
    }

    @Test
    public void mergeAndSortOrdersBothDateFormatsByTimePutsNullDatesFirstAndKeepsApiEventsFirstOnEqualDates() {
        CalendarEvent api = new CalendarEvent("API", "2026-12-05 10:00:00", null, null, null);
        CalendarEvent evening = new CalendarEvent("Kveld", "2026-12-05 18:00:00", null, null, null);
        CalendarEvent undated = new CalendarEvent("Uten dato", null, null, null, null);
        CalendarEvent device = new CalendarEvent("Enhet", "2026-12-05T10:00:00", null, null, null);
        CalendarEvent morning = new CalendarEvent("Morgen", "2026-12-05T09:00:00", null, null, null);
        CalendarEvent allDay = new CalendarEvent("Hele dagen", "2026-12-05", null, null, null);
        CalendarEvent earlier = new CalendarEvent("Tidlig", "2026-12-01T08:00:00", null, null, null);
        List<CalendarEvent> apiEvents = Arrays.asList(evening, api, undated);
        List<CalendarEvent> localEvents = Arrays.asList(device, morning, allDay, earlier);

        List<CalendarEvent> merged = CalendarManager.mergeAndSort(apiEvents, localEvents);

        // Traced order: the undated event first, then the earlier day. On the shared day comes the
        // all-day event, then 09:00, then the two 10:00 events with the API one before the device
        // one, then 18:00.
        assertEquals(Arrays.asList(undated, earlier, allDay, morning, api, device, evening), merged);
        // The input keeps its order, so the result is a new list. Arrays.asList lists allow
        // sorting, so an in-place sort would have changed this one.
        assertEquals(Arrays.asList(evening, api, undated), apiEvents);
    }

    private RecyclerView openFullCalendar() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        click(R.id.btn_view_all_calendar);
        RecyclerView list = activity.findViewById(R.id.recycler_full_calendar);
        // The adapter is attached once data arrives; a child count above zero means rows have been
        // laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    private View sheet() {
        idle();
        // The sheet lives in the fragment manager that holds the current destination, under the
        // tag CalendarDetails.
        Fragment sheet = currentFragment().getParentFragmentManager().findFragmentByTag("CalendarDetails");
        return sheet.requireView();
    }

    private static WorkInfo.State state(WorkManager workManager, OneTimeWorkRequest request) {
        try {
            // The future's get blocks until the current state has been read.
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<CalendarEvent> shownEvents(RecyclerView list) {
        try {
            // The field is private, so it is read by reflection; renaming it makes these helpers
            // throw an AssertionError.
            Field events = CalendarAdapter.class.getDeclaredField("events");
            events.setAccessible(true);
            return (List<CalendarEvent>) events.get(list.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static CalendarEvent find(List<CalendarEvent> events, String title) {
        for (CalendarEvent e : events) if (e.getTitle().equals(title)) return e;
        // Fails with the missing title as its message.
        throw new AssertionError(title);
    }
}
