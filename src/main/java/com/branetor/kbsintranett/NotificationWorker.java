/*
 * Background job that polls the calendar endpoint and posts a high-priority notification for each
 * event starting in the next 30 minutes. doWork makes a blocking call and passes the events to
 * checkAndNotify. It asks the work manager to retry when the call fails or returns no body.
 * checkAndNotify parses each event's raw date and stores a flag per event in private
 * SharedPreferences, so later runs skip events already announced. sendNotification makes sure the
 * channel exists, then posts.
 */
package com.branetor.kbsintranett;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class NotificationWorker extends Worker {

    /**
     * The same id is used to create the channel and to post into it.
     */
    private static final String CHANNEL_ID = "kbs_calendar_channel";
    /**
     * This file holds one true flag per announced event, keyed by title plus raw date. Nothing
     * here removes those keys.
     */
    private static final String PREFS_NAME = "KBSNotificationPrefs";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        WordPressApiService apiService = RetrofitClient.getApiService();
        
        try {
            // execute() blocks the thread. A Worker runs doWork off the main thread.
            Response<List<CalendarEvent>> response = apiService.getCalendarEvents().execute();
            if (response.isSuccessful() && response.body() != null) {
                checkAndNotify(response.body());
                return ListenableWorker.Result.success();
            }
            // A non-success status or an empty body is retried, the same way as a network
            // IOException.
            return ListenableWorker.Result.retry();
        } catch (IOException e) {
            return ListenableWorker.Result.retry();
        }
    }

    private void checkAndNotify(List<CalendarEvent> calendarEvents) {
        // MERK: Vi bruker getApplicationContext()
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // Neither parser sets a time zone, so raw dates are read in the device's default zone.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat wpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (CalendarEvent event : calendarEvents) {
            try {
                // Prøv begge formater
                Date eventDate;
                // A "T" picks the ISO form; anything else is parsed as "yyyy-MM-dd HH:mm:ss". A
                // null raw date throws here and is caught below, so only that event is skipped.
                if (event.getRawDate().contains("T")) {
                    eventDate = isoFormat.parse(event.getRawDate());
                } else {
                    eventDate = wpFormat.parse(event.getRawDate());
                }

                if (eventDate == null) continue;

                // Milliseconds until the start. The window is open at both ends, (0, 1,800,000):
                // an event 10 minutes away gives 600,000 and is announced, while one that has
                // started or is exactly 30 minutes away is not.
                long diff = eventDate.getTime() - now;

                // Varsle når arrangementet starter innen 30 minutter
                if (diff > 0 && diff < 30 * 60 * 1000) {
                    // Unik ID: Tittel + dato og klokkeslett
                    String eventId = event.getTitle() + event.getRawDate();
                    
                    // The flag is set only after sending. If an event's time or title changes, it
                    // gets a new key and a new notification.
                    if (!prefs.getBoolean(eventId, false)) {
                        sendNotification(event.getTitle(), "Starter kl " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(eventDate));
                        prefs.edit().putBoolean(eventId, true).apply();
                    }
                }
            } catch (Exception e) {
                // Each event is caught on its own, so one bad date does not stop the others.
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(String title, String content) {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists does not add a second one, so doing it before
        // every notification is allowed.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "KBS Kalender", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher) 
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // The id comes from the current time cut to an int. Each call normally gets a new id, so
        // notifications stack instead of replacing one another.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }
}
