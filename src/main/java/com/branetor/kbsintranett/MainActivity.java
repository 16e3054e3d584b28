package com.branetor.kbsintranett;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the navigation graph, which opens on the login screen, and the bottom bar (Home, Handbook,
 * Forms), which is hidden there. Asks for the calendar and notification permissions and schedules
 * the event notifications.
 */
public class MainActivity extends AppCompatActivity {

    static final String EVENT_NOTIFICATION_WORK = "kbs_event_notifications";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav_view);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavigationUI.setupWithNavController(bottomNav, navController);
        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
                bottomNav.setVisibility(destination.getId() == R.id.navigation_login ? View.GONE : View.VISIBLE));

        requestMissingPermissions();
        scheduleEventNotifications();
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        // CalendarManager reads the device calendar only with this permission.
        for (String permission : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.POST_NOTIFICATIONS}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    /**
     * Every 15 minutes (WorkManager's shortest period), so each event is caught within its last 30
     * minutes. KEEP leaves an already scheduled run as it is.
     */
    private void scheduleEventNotifications() {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(EVENT_NOTIFICATION_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
