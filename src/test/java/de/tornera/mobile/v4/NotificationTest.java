package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppDriver {
    @Test public void jobPollsShowsNoticesAndATapOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Checked before any sign-in, so the job must be scheduled when the application starts.
        assertNotNull("scheduled by ZeitkommandoApp", app.getSystemService(JobScheduler.class).getPendingJob(4201));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signInAsEmployee();
        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
        // A true result means the work goes on in the background, so the test waits for the job to
        // report itself finished.
        assertTrue(job.onStartJob(null));
        waitUntil(() -> shadowOf(job).getIsJobFinished(), "job finished");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        assertEquals("Neue Nachricht von Alex Admin", shadowOf(manager).getNotification(501).extras.getString(Notification.EXTRA_TITLE));
        Notification task = shadowOf(manager).getNotification(502);
        assertEquals("Erste-Hilfe-Kasten prüfen ist am 15.01. fällig.", task.extras.getString(Notification.EXTRA_TEXT));
        task.contentIntent.send();
        // Sending the pending intent only records a started activity; passing it back as a new
        // intent is what makes the activity route.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        settle();
        assertEquals("tasks", activity.router().current());
        assertEquals(301L, activity.state().selectedTaskId);
        waitFor("Erste-Hilfe-Kasten prüfen");
    }
}
