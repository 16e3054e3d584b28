package com.branetor.kbsintranett;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (see README): MainActivity in Robolectric against the stand-ins. It
 * prints the login screen, signs in with the account that -Dkbs.account names (by default one the
 * WordPress stand-in knows) and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void start() {
        launch();
        print("Login screen", screen());

        String email = System.getProperty("kbs.account", "kari.nordmann@intranet.example");
        pickGoogleAccount(email, System.getProperty("kbs.accountName", "Kari Nordmann"));
        waitFor(() -> destination() == R.id.navigation_home
                || UserManager.getInstance().getCookie() == null && activity.findViewById(R.id.sign_in_button).isEnabled());
        if (destination() == R.id.navigation_home) {
            // Let the news and events arrive.
            waitFor(() -> activity.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recycler_news).getChildCount() > 0);
        }
        print(destination() == R.id.navigation_home ? "Home, signed in as " + email : "Login refused for " + email, screen());
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title + " ====");
        for (String text : shownTexts(root)) System.out.println("  " + text);
    }
}
