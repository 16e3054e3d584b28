/*
 * STAND-IN for the device's calendar (CalendarContract's provider), which a JVM host has not got.
 * A small ContentProvider over SQLite with the calendars and events tables and the provider's
 * column names, so CalendarManager's selections, arguments and order run as on a device.
 * install() is the host's part: it registers the provider, grants READ_CALENDAR and fills in an
 * organisation account with a few events and a private account with one.
 */
package intranetstub;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarStub extends ContentProvider {

    public static final String ORG_ACCOUNT = "kari.nordmann@intranet.example";
    public static final String PRIVATE_ACCOUNT = "kari@privat.example";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                + " dtend INTEGER, description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0)");
        return true;
    }

    /** The first path segment names the table: "calendars" or "events". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Registers the provider in a Robolectric host, grants the permission and adds the events. */
    public static void install(Application app) {
        Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        ContentResolver resolver = app.getContentResolver();
        long org = addCalendar(resolver, ORG_ACCOUNT);
        long other = addCalendar(resolver, PRIVATE_ACCOUNT);
        long hour = 3_600_000L;
        long now = System.currentTimeMillis();
        addEvent(resolver, org, "Kundemøte", now + 2 * 24 * hour, now + 2 * 24 * hour + hour, false, "Møte med kunden.", "Møterom 2");
        addEvent(resolver, org, "Vernerunde", now - 3 * 24 * hour, now - 3 * 24 * hour + hour, false, "", "Lageret");
        addEvent(resolver, org, "Kurs i førstehjelp", startOfDayUtc(now + 8 * 24 * hour), startOfDayUtc(now + 9 * 24 * hour), true, "", "");
        addEvent(resolver, other, "Tannlege", now + 24 * hour, now + 25 * hour, false, "", "");
    }

    private static long addCalendar(ContentResolver resolver, String account) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    private static void addEvent(ContentResolver resolver, long calendarId, String title, long start, long end,
                                 boolean allDay, String description, String location) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        resolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /** All-day events are stored from midnight UTC, as the real provider keeps them. */
    private static long startOfDayUtc(long millis) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
