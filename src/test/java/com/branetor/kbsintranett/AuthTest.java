/*
 * Drives sign-in, refused login, the profile screen, logout and the WordPress login call against a
 * local server. Each test starts from the state AppTestSupport prepares: an empty user and a base
 * URL pointing at the stub. The last test is the exception. It points the app at its own
 * short-lived HTTP server to get a reply the stub does not give, then stops that server to cause a
 * connection failure. Assertions on the user singleton show what the app stored from the login
 * reply.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestSupport {

    @Test
    public void signInLandsOnHomeWithTheUsersData() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");

        UserManager user = UserManager.getInstance();
        assertEquals("Kari Nordmann", user.getUserDisplayName());
        assertEquals("kari.nordmann@intranet.example", user.getUserEmail());
        // The Google result carries only email and name, so the role, id and job title must have
        // come from the WordPress login reply.
        assertEquals("editor", user.getUserRole());
        assertEquals(3, user.getUserId());
        assertEquals("Prosjektleder", user.getStilling());
        // The cookie's name prefix shows the logged-in session cookie from the reply was kept.
        assertTrue(user.getCookie().startsWith("wordpress_logged_in_kbs="));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_nav_view).getVisibility());
    }

    @Test
    public void refusedLoginShowsItsMessageAndTheButtonWorksAgain() {
        launch();
        // The stub does not know this account and refuses it with 403.
        pickGoogleAccount("ukjent@intranet.example", "Ukjent");
        TextView status = activity.findViewById(R.id.status_text);
        // The reply arrives on a network thread, so the test polls until the message carries the
        // code and only then checks the whole text.
        waitFor(() -> status.getText().toString().contains("Kode: 403"));

        assertEquals("Kunne ikke logge inn på Intranettet (Kode: 403)", status.getText().toString());
        // The button is enabled again, so the user can retry after a refusal.
        assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(R.id.navigation_login, destination());
        assertNull(UserManager.getInstance().getCookie());
    }

    @Test
    public void profileShowsTheUserAndLogoutReturnsToLogin() {
        launchSignedIn("ola.hansen@intranet.example", "Ola Hansen");
        click(R.id.btn_profile);

        assertEquals(R.id.navigation_profile, destination());
        // This account's role differs from the first test's, showing the profile reads the
        // signed-in user's data.
        assertTrue(shownTexts(screen()).containsAll(java.util.Arrays.asList("Ola Hansen", "ola.hansen@intranet.example", "Rolle: subscriber")));

        click(R.id.btn_logout);
        waitFor(() -> destination() == R.id.navigation_login);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertNull(UserManager.getInstance().getCookie());
        // Logout resets the numeric id to 0 as well as clearing the cookie.
        assertEquals(0, UserManager.getInstance().getUserId());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav_view).getVisibility());
    }

    @Test
    public void logoutThatEndsAfterARotationStillSignsOut() {
        launchSignedIn("ola.hansen@intranet.example", "Ola Hansen");
        click(R.id.btn_profile);
        // Tapping without draining the looper and then recreating leaves the logout pending while
        // the old activity is destroyed, so this checks that the sign-out still completes.
        activity.findViewById(R.id.btn_logout).performClick();
        controller.recreate();
        // recreate builds a new activity instance, so the field must be replaced before anything
        // reads it.
        activity = controller.get();
        idle();

        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void updateInfoOpensTheEmployeeForm() {
        launchSignedIn("kari.nordmann@intranet.example", "Kari Nordmann");
        click(R.id.btn_profile);
        click(R.id.btn_update_info);

        assertEquals(R.id.navigation_forms_detail, destination());
        // The update button opens form 1, the same id FormHistoryTest submits employee entries to.
        assertEquals(1, currentFragment().requireArguments().getInt("formId"));
    }

    @Test
    public void loginReplyWithSuccessFalseIsAnErrorAndNetworkFailureSaysSo() throws Exception {
        // Port 0 picks a free port; every path answers HTTP 200 with a body saying success is
        // false.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String siteUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        try {
            // A 200 reply whose body says success is false is still reported as a failed login,
            // carrying code 200.
            assertEquals("Kunne ikke logge inn på Intranettet (Kode: 200)", login(siteUrl));
        } finally {
            site.stop(0);
        }
        // Nothing listens there any more.
        assertTrue(login(siteUrl).startsWith("Nettverksfeil: "));
        // The Google profile is kept even though the login failed.
        assertEquals("Kari Nordmann", UserManager.getInstance().getUserDisplayName());
        assertNull(UserManager.getInstance().getCookie());
    }

    /**
     * Calls the repository directly, without the UI, and returns the error message, or the word
     * success if the success callback ran.
     */
    private static String login(String baseUrl) {
        System.setProperty("kbs.baseUrl", baseUrl);
        // The client is rebuilt so the call uses the URL just set.
        RetrofitClient.clearClient();
        AtomicReference<String> error = new AtomicReference<>();
        AuthRepository.loginToWordPress("token", "kari.nordmann@intranet.example", "Kari Nordmann", null,
                new AuthRepository.AuthCallback() {
                    @Override
                    public void onSuccess(String role) {
                        error.set("success");
                    }

                    @Override
                    public void onError(String message) {
                        error.set(message);
                    }
                });
        // The callback runs only after the reply or the failure, so the looper is drained until
        // one of the two branches has set the reference.
        waitFor(() -> error.get() != null);
        return error.get();
    }
}
