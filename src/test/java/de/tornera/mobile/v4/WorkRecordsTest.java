/*
 * Checks the work-record flow while the save route fails and again once it answers. A signed
 * record is refused with 503, kept on the device, shared as PDF and JSON, and then uploaded on
 * sync. shared() waits for the share chooser the app starts and reads the exported file back
 * through the ContentResolver.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class WorkRecordsTest extends AppDriver {
    /** The type and content of the file handed to the share chooser through the FileProvider. */
    private String shared(String type) throws Exception {
        // The one-element array lets the lambda keep the intent it took. getNextStartedActivity()
        // removes each intent it returns, so other started activities are passed over until a
        // chooser comes.
        Intent[] chooser = {null};
        waitUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), "share intent");
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("de.tornera.mobile.fileprovider", uri.getAuthority());
        // ISO-8859-1 maps every byte to one char, so the PDF's bytes survive for the prefix check
        // and ASCII JSON reads unchanged.
        return new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Empty end time refused; a signed record is kept encrypted while the server fails, exported as PDF and JSON, then sent. */
    @Test public void recordSignKeepExportAndSend() throws Exception {
        // PlatformStub.answer turns an "__error" entry into an error reply with that status, code
        // and message, so every save is refused.
        data(d -> d.getJSONObject("posts").put("work-record/save", new JSONObject(
                "{\"__error\":{\"status\":503,\"code\":\"MAINTENANCE\",\"message\":\"Wartungsarbeiten.\"}}")));
        signInAsEmployee();
        open("work-records");
        waitFor("Revierkontrolle");
        waitFor("Empfangsdienst");
        click("+ Neuen Arbeitsnachweis erstellen");
        Dialog form = dialog();
        assertEquals("06:00", type("Startzeit auswählen", "06:00").getText().toString());
        type("Enduhrzeit auswählen", "");
        click("Speichern & sperren");
        waitForToast("Startzeit, Enddatum und Enduhrzeit angeben.");
        type("Enduhrzeit auswählen", "14:00");
        sign(form, "EL-Unterschrift öffnen", "Unterschrift übernehmen");
        sign(form, "Kunden-Unterschrift öffnen", "Unterschrift übernehmen");
        ((AlertDialog) form).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app keeps the record and shows the server's message, "Wartungsarbeiten.", after the
        // colon.
        waitForToast("Nachweis bleibt lokal gespeichert: Wartungsarbeiten.");
        waitFor("Nur Gerät");
        File[] stored = new File(activity.getFilesDir(), "zk_work_records_v1").listFiles();
        assertEquals(1, stored.length);
        assertFalse(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.ISO_8859_1).contains("Objektschutz"));

        click("PDF");
        assertTrue(shared("application/pdf").startsWith("%PDF-"));
        click("Als JSON sichern");
        JSONObject backup = new JSONObject(shared("application/json"));
        assertEquals("DEMO", backup.getString("company"));
        assertEquals("Objektschutz Nord", backup.getJSONObject("record").getString("object_name"));

        // The test relies on this call clearing the 503 entry set above, since the sync after it
        // is expected to succeed.
        data(d -> { });
        click("Jetzt synchronisieren");
        waitUntil(() -> !screenText().contains("Nur Gerät"), "local record gone after upload");
        // Two saves reach the server: the one refused with 503 and the sync.
        assertEquals(2, requests("POST", "work-record/save").size());
        JSONObject sent = posted("work-record/save");
        assertEquals(101, sent.getInt("shift_id"));
        assertEquals("Objektschutz", sent.getString("service"));
        assertEquals("14:00", sent.getString("end_time"));
        assertTrue(sent.getString("customer_signature").startsWith("data:image/png;base64,"));
        assertEquals(0, new WorkRecordStore(activity, "DEMO", 7).read().length());
    }
}
