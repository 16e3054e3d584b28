/*
 * Builds the environment the app runs in under Robolectric and provides the steps the tests drive
 * it with. Before each test it starts a WordPress stub server on a free port and points the app at
 * it through the kbs.baseUrl property. It also resets the Retrofit client and the signed-in user,
 * installs a synchronous test WorkManager and installs the calendar stub; after each test it tears
 * down Glide and stops the server. launch must run before any helper that reads the activity
 * field. Every tap helper drains the main looper, so its effects are visible when it returns.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import intranetstub.CalendarStub;
import intranetstub.WordPressStub;

/**
 * The host the app runs in for the tests and the start command: the WordPress and calendar
 * stand-ins, a test WorkManager, MainActivity, and the steps a person takes (sign in, tap, read).
 */
public abstract class AppTestSupport {

    /**
     * The server the app talks to; tests stop it to make the site unreachable and read its entries
     * list to see what the app posted.
     */
    protected WordPressStub stub;
    /**
     * Kept so a test can recreate the activity, as after a rotation, and then read the new
     * instance from it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        // The company and its devices are in Norway.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        // Port 0 lets the server choose a free port, so the base URL is only known after start.
        stub = new WordPressStub(0, Paths.get("stubs/data")).start();
        System.setProperty("kbs.baseUrl", stub.baseUrl());
        // Dropping the client makes the next request build a new one with the new base URL instead
        // of reusing one from an earlier test.
        RetrofitClient.clearClient();
        // The user manager is a singleton that outlives a test, so an earlier test's session is
        // cleared here.
        UserManager.getInstance().logout();
        Application app = RuntimeEnvironment.getApplication();
        // The synchronous executor runs enqueued work without a background thread pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        CalendarStub.install(app);
    }

    @After
    public void stopStandIns() {
        // Glide keeps a process-wide instance; tearing it down gives the next test a fresh one.
        Glide.tearDown();
        stub.stop();
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start and resume, so its views and navigation
        // host exist before idle runs pending work.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches, signs in with the stand-in's account and waits for Home. */
    protected MainActivity launchSignedIn(String email, String name) {
        launch();
        pickGoogleAccount(email, name);
        waitFor(() -> destination() == R.id.navigation_home);
        return activity;
    }

    /** Taps "sign in" and answers the Google sign-in intent with the given account. */
    protected void pickGoogleAccount(String email, String name) {
        click(R.id.sign_in_button);
        // The click must already have started the sign-in activity for a result; otherwise request
        // is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent picked = new Intent();
        // A null email models the user backing out: the result is RESULT_CANCELED with an empty
        // intent.
        if (email != null) {
            picked.putExtra(GoogleSignIn.EXTRA_ACCOUNT, email).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name);
        }
        shadowOf(activity).receiveResult(request.intent, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
        // Clearing keeps this request from being returned by a later getNextStartedActivity call,
        // such as the share check in the form tests.
        shadowOf(activity).clearNextStartedActivities();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second wall-clock limit. Each round drains the looper, tests the condition and
        // sleeps 20 ms so network threads can post their results, which gives roughly 500 rounds
        // at most.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    protected int destination() {
        // getCurrentDestination is null before the graph is set, so call this only after launch.
        return nav().getCurrentDestination().getId();
    }

    protected Fragment currentFragment() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The host's primary navigation fragment is the destination currently shown.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the view whose text is exactly the given one. */
    protected void clickText(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) fail("No view shows " + text + " in " + shownTexts(root));
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        clickable.performClick();
        idle();
    }

    protected static TextView findText(View root, String text) {
        // Depth-first in child order, and the first exact match wins; unlike shownTexts, this also
        // searches hidden views.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts a person sees, in layout order. */
    protected static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected View screen() {
        // The decor view covers the whole window, including the bottom navigation outside the
        // fragment.
        return activity.getWindow().getDecorView();
    }
}
