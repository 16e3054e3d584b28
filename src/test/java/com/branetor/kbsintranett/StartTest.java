/*
 * Checks the first start with no one signed in: the login screen shows without the bottom bar, and
 * the event notification work is queued once under its unique name and not yet finished.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startOpensLoginWithoutBarAndSchedulesNotifications() throws Exception {
        launch();

        assertEquals(R.id.navigation_login, destination());
        assertTrue(shownTexts(screen()).contains("Logg inn med Google"));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav_view).getVisibility());

        // The unique work name lets the test find exactly the one request queued at start.
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(MainActivity.EVENT_NOTIFICATION_WORK).get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished());
    }
}
