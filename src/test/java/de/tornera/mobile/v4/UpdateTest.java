/*
 * Tests the in-app update check. The manifest route is pointed at a local JSON file, and the app
 * compares the offered version with the installed 4.3.29. When the offer is newer, it downloads
 * the APK and starts an installer intent; it refuses the download when the manifest's SHA-256 does
 * not match. Each test first waits for the automatic check at sign-in before starting a manual
 * one.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateTest extends AppDriver {
    private static final String MANIFEST = "/updates/zeitkommando.json";

    /** Signs in and waits for the silent check of the start, since a check while one runs is dropped. */
    private void signInAndOpenMore() {
        signInAsEmployee();
        waitUntil(() -> !requests("GET", MANIFEST).isEmpty(), "silent update check");
        settle();
        open("more");
    }

    private void offer(String manifest) throws Exception {
        // Points the file served for the manifest route at the absolute path of the given JSON
        // file.
        data(d -> d.getJSONObject("files").getJSONObject(MANIFEST).put("path", Path.of(manifest).toAbsolutePath().toString()));
    }

    @Test public void newerVersionIsCheckedAndHandedToTheInstaller() throws Exception {
        signInAndOpenMore();
        offer("stubs/files/zeitkommando-117.json");
        // Lets the shadowed package manager report that this app may request package installs.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Nach Updates suchen");
        waitFor("Zeitkommando 4.3.30 ist verfügbar.");
        click("Installieren");
        waitUntil(() -> !requests("GET", "/updates/zeitkommando-117.apk").isEmpty(), "APK download");
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda store the started intent for the assertions after
        // polling.
        waitUntil(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null, "installer");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        // The APK is handed over as a content URI from a FileProvider authority.
        assertTrue(install[0].getData().getAuthority().endsWith(".fileprovider"));
    }

    @Test public void wrongHashIsRefusedAndTheInstalledVersionIsCurrent() throws Exception {
        signInAndOpenMore();
        click("Nach Updates suchen");
        // Before any offer, the installed version is reported as current.
        waitForToast("Zeitkommando 4.3.29 ist aktuell.");
        JSONObject manifest = new JSONObject(Files.readString(Path.of("stubs/files/zeitkommando-117.json")));
        Path wrong = Path.of("target", "stub", "UpdateTest-wrong-hash.json");
        // A copy of the real manifest with a hash that does not match the APK is written under
        // target/stub.
        Files.writeString(wrong, manifest.put("sha256", "0".repeat(64)).toString());
        offer(wrong.toString());
        click("Nach Updates suchen");
        waitFor("Zeitkommando 4.3.30 ist verfügbar.");
        click("Installieren");
        waitFor("Update konnte nicht geladen werden: Die Prüfsumme des Updates stimmt nicht.");
    }
}
