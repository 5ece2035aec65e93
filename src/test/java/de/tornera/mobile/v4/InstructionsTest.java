package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

/** Service instructions: the list, the original PDF, and signing it with a stamped copy uploaded. */
public class InstructionsTest extends AppDriver {
    @Test public void listsInstructionsAndOpensThePdf() {
        signInAsEmployee();
        open("service-instructions");
        for (String text : new String[]{"Dienstanweisung Objekt Nord", "Unterschrift offen", "Hausordnung Klinikum Süd", "Unterschrieben"}) waitFor(text);
        click("PDF öffnen");
        Intent[] view = new Intent[1];
        // getNextStartedActivity hands out each started intent once, so the loop skips any other
        // intent until an ACTION_VIEW appears; the array keeps that match for the asserts below.
        waitUntil(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), "PDF viewer");
        assertEquals("application/pdf", view[0].getType());
        assertEquals("41", requests("GET", "service-instructions/file").get(0).optJSONObject("query").optString("assignment_id"));
    }

    @Test public void refusesAMissingPlaceAndSignatureThenUploadsTheSignedPdf() throws Exception {
        signInAsEmployee();
        open("service-instructions");
        click("Lesen & unterschreiben");
        waitFor("Angaben zur Bestätigung");
        AlertDialog form = (AlertDialog) dialog();
        // Clearing the place first and keeping the returned input lets the test read the error the
        // form sets on it.
        EditText place = type("Ort", "");
        click("Verbindlich unterschreiben");
        assertEquals("Ort angeben.", String.valueOf(place.getError()));
        type("Ort", "Berlin");
        click("Verbindlich unterschreiben");
        waitForToast("Bitte zuerst auf „Unterschrift erfassen“ tippen und unterschreiben.");
        click("Unterschrift erfassen");
        drawSignature();
        click("Übernehmen");
        // After "Übernehmen" the latest dialog is the closed signature pad, so dialog() and
        // click() no longer see the form; its positive button is pressed directly.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject upload = posted("service-instructions/sign");
        JSONObject fields = upload.getJSONObject("fields");
        assertEquals("41", fields.getString("assignment_id"));
        assertEquals("Berlin", fields.getString("signing_place"));
        assertEquals(LocalDate.now().toString(), fields.getString("signing_date"));
        assertEquals("Mia", fields.getString("signer_first_name"));
        assertEquals("Muster", fields.getString("signer_last_name"));
        assertTrue(fields.getString("signature_data").startsWith("data:image/png;base64,"));
        JSONObject pdf = upload.getJSONArray("files").getJSONObject(0);
        assertEquals("signed_pdf", pdf.getString("part"));
        // The upload must be larger than the unsigned instruction file, which shows the signature
        // and place were added to the PDF.
        assertTrue(pdf.getLong("size") > new File("stubs/files/instruction.pdf").length());
        waitForToast("Dienstanweisung wurde verbindlich unterschrieben und deiner Personalakte zugeordnet.");
    }
}
