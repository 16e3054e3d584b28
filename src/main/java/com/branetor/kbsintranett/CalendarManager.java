/*
 * Reads events from the device calendars that belong to the organisation's accounts, and turns raw
 * date strings into the day, month and time text shown in lists. Device events are first written
 * as raw strings in the same shapes the API uses, and then go through the same formatter as API
 * events. mergeAndSort then orders both kinds by those raw strings. Failures are logged and give
 * empty results or placeholder text rather than exceptions.
 */
package com.branetor.kbsintranett;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarManager {

    // Henter alle kalender-IDer som tilhører organisasjonens kontoer
    private static List<String> getKbsCalendarIds(Context context) {
        List<String> ids = new ArrayList<>();
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME
        };
        // Søker etter kalendere med kontonavn som slutter på organisasjonens domene
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " LIKE ?";
        // The pattern is passed as a bound argument rather than placed in the selection text. The
        // leading % matches any account name that ends with this suffix.
        String[] selectionArgs = new String[]{"%@intranet.example"};

        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null)) {
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is the _ID, the first entry of the projection.
                    ids.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    public static List<CalendarEvent> getDeviceEvents(Context context) {
        List<CalendarEvent> events = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // Without READ_CALENDAR the provider query would throw, so the list is returned empty
            // and the screen shows API events only.
            return events;
        }

        // 1. Finn alle kalender-IDer for organisasjonens kontoer
        List<String> calendarIds = getKbsCalendarIds(context);
        if (calendarIds.isEmpty()) return events;

        // Tidsintervall
        long oneYear = 1000L * 60 * 60 * 24 * 365;
        long now = System.currentTimeMillis();
        long start = now - oneYear;
        long end = now + oneYear;

        String[] projection = new String[]{
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY
        };

        // 2. Bygg seleksjonen: (calendar_id = ? OR calendar_id = ?) AND dtstart >= ? AND dtstart <= ?
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgsList = new ArrayList<>();

        selection.append("(");
        for (int i = 0; i < calendarIds.size(); i++) {
            // Each ID gets its own placeholder, and the arguments list must match their order:
            // every calendar ID first, then start and end.
            selection.append(CalendarContract.Events.CALENDAR_ID).append(" = ?");
            selectionArgsList.add(calendarIds.get(i));
            
            if (i < calendarIds.size() - 1) {
                selection.append(" OR ");
            }
        }
        selection.append(") AND ");
        selection.append(CalendarContract.Events.DTSTART).append(" >= ? AND ");
        selection.append(CalendarContract.Events.DTSTART).append(" <= ?");
        
        selectionArgsList.add(String.valueOf(start));
        selectionArgsList.add(String.valueOf(end));

        String[] selectionArgs = selectionArgsList.toArray(new String[0]);

        try (Cursor cursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI,
                projection,
                selection.toString(),
                selectionArgs,
                CalendarContract.Events.DTSTART + " ASC")) {

            if (cursor != null) {
                // Formatters are created once per query here, not once per row, since every row
                // shares the same pattern and zone.
                SimpleDateFormat sdfIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                // Written in Oslo time, as formatEventForUI reads it back.
                sdfIso.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection order: title, start, end, description,
                    // location, all-day flag.
                    String title = cursor.getString(0);
                    long startMillis = cursor.getLong(1);
                    long endMillis = cursor.getLong(2); 
                    String desc = cursor.getString(3);
                    String location = cursor.getString(4); 
                    boolean isAllDay = cursor.getInt(5) == 1;

                    String startDateStr;
                    String endDateStr;
                    
                    // All-day events are written as 10-character "yyyy-MM-dd" strings, which
                    // formatEventForUI recognises as all-day and shows as "Hele dagen". The
                    // provider stores them from midnight UTC, so the day is read in UTC.
                    if (isAllDay) {
                        SimpleDateFormat sdfDateOnly = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        sdfDateOnly.setTimeZone(TimeZone.getTimeZone("UTC"));
                        startDateStr = sdfDateOnly.format(new Date(startMillis));
                        endDateStr = sdfDateOnly.format(new Date(endMillis));
                    } else {
                        startDateStr = sdfIso.format(new Date(startMillis));
                        endDateStr = sdfIso.format(new Date(endMillis));
                    }

                    CalendarEvent event = new CalendarEvent(title, startDateStr, endDateStr, desc, location);
                    formatEventForUI(event);
                    events.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    // Metode for å formatere event
    public static void formatEventForUI(CalendarEvent event) {
        if (event.getRawDate() == null) return;

        SimpleDateFormat sdfDay = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", new Locale("no", "NO"));
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

        sdfDay.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        sdfMonth.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        sdfTime.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));

        try {
            Date startDate;
            Date endDate = null;
            boolean isAllDay = false;

            String rawDateStr = event.getRawDate();

            // A raw date counts as all-day only when it has exactly 10 characters with no 'T' and
            // no space. For example, a "yyyy-MM-dd" string gives "Hele dagen", while one with a
            // time part is parsed with one of the two formats below.
            if (rawDateStr.length() == 10 && !rawDateStr.contains("T") && !rawDateStr.contains(" ")) {
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                sdfInput.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                startDate = sdfInput.parse(rawDateStr);
                // An all-day end date is parsed only if it is also 10 characters long. Because
                // isAllDay ignores endDate, a longer end date is simply ignored here.
                if (event.getRawEndDate() != null && event.getRawEndDate().length() == 10) {
                    endDate = sdfInput.parse(event.getRawEndDate());
                }
                isAllDay = true;
            }
            else {
                SimpleDateFormat sdfInput;
                if (rawDateStr.contains("T")) {
                    sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    sdfInput.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                    startDate = sdfInput.parse(rawDateStr);
                    if (event.getRawEndDate() != null && event.getRawEndDate().contains("T")) {
                        endDate = sdfInput.parse(event.getRawEndDate());
                    }
                } else {
                    sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    sdfInput.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
                    startDate = sdfInput.parse(rawDateStr);
                    // In this branch any non-null end date is parsed with the space format. An end
                    // date in another shape throws, and that sends the whole event to the catch
                    // block.
                    if (event.getRawEndDate() != null) {
                        endDate = sdfInput.parse(event.getRawEndDate());
                    }
                }
            }

            if (startDate != null) {
                event.setDay(sdfDay.format(startDate));
                String m = sdfMonth.format(startDate);
                // The month uses the Norwegian locale and is upper-cased, so the adapter shows it
                // as capital letters.
                event.setMonth(m.toUpperCase());

                if (isAllDay) {
                    event.setTime("Hele dagen");
                } else {
                    // A start at 09:00 with an end at 10:30 gives "Kl. 09:00 - 10:30", and with no
                    // usable end date it gives "Kl. 09:00".
                    String start = sdfTime.format(startDate);
                    String timeString = "Kl. " + start;
                    if (endDate != null) {
                        String end = sdfTime.format(endDate);
                        timeString += " - " + end;
                    }
                    event.setTime(timeString);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure, an empty raw date included, gives these placeholders instead of
            // leaving the fields null for the adapter.
            event.setDay("??");
            event.setMonth("???");
            event.setTime("Feil dato");
        }
    }

    /**
     * Returns a new list, and the inputs are left as they are. Raw dates are compared as strings,
     * with a device date's 'T' read as the site's space and null treated as "" so it sorts first.
     * The sort is stable, so on equal dates API events stay before device events.
     */
    public static List<CalendarEvent> mergeAndSort(List<CalendarEvent> apiEvents, List<CalendarEvent> localEvents) {
        List<CalendarEvent> combined = new ArrayList<>(apiEvents);
        combined.addAll(localEvents);

        // Sorter på dato (ascending)
        Collections.sort(combined, (o1, o2) -> {
            // ' ' sorts before 'T'. Without the replace, every device event would land after every
            // API event of the same day, whatever its time. A 10-character all-day date is a
            // prefix of that day's timed dates, so it sorts first within the day.
            String d1 = o1.getRawDate() != null ? o1.getRawDate().replace('T', ' ') : "";
            String d2 = o2.getRawDate() != null ? o2.getRawDate().replace('T', ' ') : "";
            return d1.compareTo(d2);
        });
        return combined;
    }
}
