package de.tornera.mobile.v4;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.PlatformStub;

public class OfflineCacheTest extends AppDriver {
    /** Home, read once online, shows its saved data with the offline banner when the server is gone, and the banner goes once it is back. */
    @Test public void homeIsReadFromTheOfflineCache() throws Exception {
        signInAsEmployee();
        waitFor("Empfangsdienst Süd");
        assertTrue(!screenText().contains("Offline · "));
        PlatformStub.stop();
        open("home");
        waitFor("Offline · gespeicherter Datenstand vom ");
        assertTrue(screenText().contains("Objektschutz Nord"));
        assertTrue(screenText().contains("Empfangsdienst Süd"));
        startStandIn();
        open("shifts");
        waitUntil(() -> !screenText().contains("Offline · "), "the banner gone");
    }
}
