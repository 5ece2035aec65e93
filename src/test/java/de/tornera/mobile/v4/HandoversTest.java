/*
 * The tests work on handover protocols, whose forms take two signatures drawn on pads opened over
 * the form before release. One test stops the platform stub so that a signed handover is kept on
 * the device, then restarts it and syncs. The other opens a server record and creates a
 * correction, which is refused until a reason is given. Both tests check the fields of the posted
 * handovers/save body.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import stubs.PlatformStub;

public class HandoversTest extends AppDriver {
    /** Signed and released while the server is unreachable, the handover stays on the device and is sent once it is back. */
    @Test public void handoverSavedOfflineIsSentLater() throws Exception {
        signInAsEmployee();
        open("handovers");
        waitFor("#801 · Schicht / Objekt");
        waitFor("#802 · Material / Geräte");
        // Stopped only after the list has loaded, so the list stays on screen but every later
        // request fails.
        PlatformStub.stop();
        click("+ Schicht / Objekt");
        // Kept because the signature pads open as newer dialogs; afterwards dialog() returns the
        // pad, and the form is reached only through clickIn.
        Dialog form = dialog();
        ((Spinner) views().stream().filter(view -> "handover-category".equals(view.getTag())).findFirst().get()).setSelection(1);
        type("Übergebende Person", "Mia Muster");
        type("Übernehmende Person", "Tom Taler");
        type("Zustand", "Objekt verschlossen, Schlüssel vollständig.");
        settle();
        sign(form, "Übergebend: Unterschreiben", "Übernehmen");
        sign(form, "Übernehmend: Unterschreiben", "Übernehmen");
        clickIn(form, "Unterzeichnet zur Übertragung freigeben");
        waitFor("Freigegeben · noch nicht vom Server bestätigt");
        waitFor("Offline · gespeicherter Datenstand vom ");
        // With the server down, the released handover is stored locally, and nothing reaches the
        // stub's log.
        assertTrue(requests("POST", "handovers/save").isEmpty());
        assertEquals(screenText().indexOf("AUF DIESEM GERÄT"), screenText().lastIndexOf("AUF DIESEM GERÄT"));

        // Restarts the stub with freshly written data and a new log file, so posted() only sees
        // requests made after the restart.
        startStandIn();
        click("Freigegebene Übergaben synchronisieren");
        JSONObject sent = posted("handovers/save");
        // Spinner entry 1 of the category selection maps to category_id 11 with the sample data.
        assertEquals(11, sent.getInt("category_id"));
        assertEquals("Tom Taler", sent.getString("taker_name"));
        assertTrue(sent.getString("giver_signature").startsWith("data:image/png;base64,"));
        waitFor("Server bestätigt");
    }

    /** A server record opens with its details; its correction needs both signatures and a reason before it is sent. */
    @Test public void serverRecordIsViewedAndCorrectedWithAReason() throws Exception {
        signInAsEmployee();
        open("handovers");
        waitFor("#802 · Material / Geräte");
        click("Ansehen / PDF / Korrektur");
        waitFor("Objekt verschlossen, alle Schlüssel vorhanden.");
        assertTrue(screenText().contains("Serverbestätigt #801 | ") && screenText().contains("Jonas Becker"));
        click("Begründete Korrektur erstellen");
        waitFor("Korrektur zu Protokoll #801");
        Dialog form = dialog();
        View box = form.getWindow().getDecorView();
        sign(form, "Übergebend: Unterschreiben", "Übernehmen");
        sign(form, "Übernehmend: Unterschreiben", "Übernehmen");
        clickIn(form, "Unterzeichnet zur Übertragung freigeben");
        // Releasing without a reason shows the refusal in the form's message view and sends
        // nothing.
        assertEquals("Bitte die Korrektur begründen.", ((TextView) box.findViewWithTag("handover-form-message")).getText().toString());
        ((EditText) box.findViewWithTag("handover-correction_reason")).setText("Klemmendes Tor 3 dem Hausmeister gemeldet.");
        // The test signs both parts again after adding the reason and before the second release.
        sign(form, "Übergebend: Unterschreiben", "Übernehmen");
        sign(form, "Übernehmend: Unterschreiben", "Übernehmen");
        clickIn(form, "Unterzeichnet zur Übertragung freigeben");
        JSONObject sent = posted("handovers/save");
        // The correction refers to record 801 and keeps the original taker and category, with the
        // given reason added.
        assertEquals(801, sent.getInt("corrects_id"));
        assertEquals("Klemmendes Tor 3 dem Hausmeister gemeldet.", sent.getString("correction_reason"));
        assertEquals("Jonas Becker", sent.getString("taker_name"));
        assertEquals(11, sent.getInt("category_id"));
    }
}
