package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppDriver {
    /** FirebaseApp lives in a static registry; a later test must not find this one's. */
    @After public void deleteFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) app.delete();
    }

    @Test public void startsFirebaseFromTheServersConfigAndShowsAPushedMessage() throws Exception {
        data(d -> route(d, "notifications/push-config", new JSONObject().put("configured", true)
                .put("project_id", "zeitkommando-demo").put("application_id", "1:1234567890:android:abcdef")
                .put("api_key", "AIzaSyDemoSchluesselFuerZeitkommando001").put("sender_id", "1234567890")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signInAsEmployee();
        waitUntil(() -> !FirebaseApp.getApps(app).isEmpty(), "Firebase started");
        assertEquals("zeitkommando-demo", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("1234567890", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        CompanyMessagingService service = Robolectric.buildService(CompanyMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("id", "601",
                "title", "Neuer Einsatz", "message", "Objektschutz Nord am Samstag ab 06:00 Uhr.", "screen", "shifts")).build());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(601);
        assertEquals("Neuer Einsatz", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("shifts", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("screen"));
    }
}
