/*
 * Drives the watchbook and incident screens through their visible labels and checks what each
 * action sends, read back by route through posted() and requests(). Each test signs in as an
 * employee, opens one route, and acts on entries whose ids the assertions name, so the edit and
 * delete steps depend on the list the served data produces. Forms are first checked to refuse
 * empty or partial input, and edits to require a reason and a drawn signature, before anything is
 * posted.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The watchbook's notes and private audio notes, and its incident reports, against the stand-in. */
public class WatchbookTest extends AppDriver {
    /**
     * Returns the index-th match in views() order, counting from 0. The post-decrement compares
     * before it lowers the count, so for index 1 the first match drops it to 0 and the second
     * match is returned. A miss reports the screen text.
     */
    private <T extends View> T visible(Class<T> type, int index) {
        for (View view : views()) if (type.isInstance(view) && index-- == 0) return type.cast(view);
        throw new AssertionError("No " + type.getSimpleName() + " on screen: " + screenText());
    }

    /** Answers the incident form's yes/no questions: supervisor informed, injured, police, complaint (1 yes, 2 no). */
    private void answer(int... positions) {
        // Spinners are looked up afresh on each turn, with settle() after every selection. The
        // i-th value goes to the i-th Spinner on screen, so the question Spinners must be the
        // first ones shown.
        for (int i = 0; i < positions.length; i++) {
            visible(Spinner.class, i).setSelection(positions[i]);
            settle();
        }
    }

    @Test public void notesAreListedAddedEditedAndDeleted() throws Exception {
        signInAsEmployee();
        open("watchbook");
        waitFor("Rundgang ohne Auffälligkeiten, Tor 3 verschlossen.");
        waitFor("Erfasst von Alex Admin");
        click("+ Einsatznotiz");
        EditText text = type("Einsatznotiz", "");
        click("Speichern");
        // getError() gives a CharSequence, possibly null; String.valueOf turns it into a String so
        // assertEquals compares text rather than types.
        assertEquals("Bitte eine Einsatznotiz eingeben.", String.valueOf(text.getError()));
        // The shift_id 102 asserted below follows from choosing the first Spinner's second entry.
        visible(Spinner.class, 0).setSelection(1);
        type("Einsatznotiz", "Schichtübergabe an Nachtdienst erfolgt.");
        click("Speichern");
        JSONObject added = posted("watchbook/note-add");
        assertEquals(102, added.getInt("shift_id"));
        assertEquals("Schichtübergabe an Nachtdienst erfolgt.", added.getString("text"));
        waitForToast("Wachbuch aktualisiert.");

        waitFor("Bearbeiten");
        click("Bearbeiten");
        type("Einsatznotiz", "Rundgang ohne Auffälligkeiten, Tor 3 und 4 verschlossen.");
        type("Grund der Änderung", "Tor 4 ergänzt.");
        click("Änderung speichern");
        // Saving the change unsigned only raises this toast; the second press, after
        // drawSignature(), posts the update.
        waitForToast("Bitte die Änderung unterschreiben.");
        drawSignature();
        click("Änderung speichern");
        JSONObject edited = posted("watchbook/note-update");
        assertEquals(501, edited.getInt("note_id"));
        assertEquals("Tor 4 ergänzt.", edited.getString("change_reason"));
        assertTrue(edited.getString("signature_data").startsWith("data:image/png;base64,"));

        // The list is used again only once the edit dialog is gone, so the Verlauf lookup acts on
        // the list.
        waitUntil(() -> dialog() == null, "the edit dialog to close");
        waitFor("Verlauf");
        click("Verlauf");
        waitFor("Uhrzeit korrigiert.");
        click("Schließen");
        // Several Löschen buttons are on screen, hence the index. The delete names note 501 under
        // "id", where the update used "note_id".
        tap("Löschen", 2);
        click("Bestätigen");
        assertEquals(501, posted("watchbook/note-delete").getInt("id"));
    }

    /** The microphone is the host's: this recorder writes a few bytes where the device writes its audio. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * super.stop() runs first so the shadow keeps its own stop handling; the eight fixed bytes
         * then go to the output path the app set. MediaRecorder.stop() declares no checked
         * exception, so the IOException is rethrown unchecked.
         */
        @Implementation @Override protected void stop() {
            super.stop();
            try {
                Files.write(Path.of(getOutputPath()), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
    }

    @Config(shadows = Microphone.class)
    @Test public void privateAudioIsRecordedUploadedPlayedReplacedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signInAsEmployee();
        open("watchbook");
        waitFor("Meine privaten Audio-Notizen");
        waitFor("Empfangsdienst Süd");
        click("Audioentwurf");
        click("Aufnahme starten");
        click("Aufnahme beenden");
        click("Private Audio-Notiz speichern");
        JSONObject upload = posted("watchbook/audio-upload");
        // Multipart fields are logged as strings, hence "101". PlatformStub.body logs the file
        // part by its form name "audio", file name, type and size, not by its bytes.
        assertEquals("101", upload.getJSONObject("fields").getString("shift_id"));
        assertEquals("audio", upload.getJSONArray("files").getJSONObject(0).getString("part"));
        waitForToast("Private Audio-Notiz gespeichert.");

        // Robolectric's player needs media info for a data source. This provider gives every
        // source a 1000 ms duration and no preparation delay, so playback can start and raise the
        // toast.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        waitFor("▶  Aufnahme anhören");
        click("▶  Aufnahme anhören");
        waitForToast("Wiedergabe gestartet.");
        // The audio is fetched by a GET whose query carries id 701, the same note that is then
        // replaced in writing. The delete below goes to the other note, 702.
        assertEquals(701, requests("GET", "watchbook/audio-file").get(0).getJSONObject("query").getInt("id"));
        click("Schriftlich ersetzen");
        type("Schriftliche Einsatznotiz", "Kontrollgang 08:00 ohne Befund.");
        click("Schriftlich speichern");
        JSONObject replaced = posted("watchbook/audio-replace");
        assertEquals(701, replaced.getInt("audio_id"));
        assertEquals("Kontrollgang 08:00 ohne Befund.", replaced.getString("text"));
        waitUntil(() -> dialog() == null, "the replace dialog to close");
        waitFor("Löschen");
        tap("Löschen", 1);
        click("Bestätigen");
        assertEquals(702, posted("watchbook/audio-delete").getInt("audio_id"));
    }

    @Test public void incidentsAreListedReportedAndApprovalRequested() throws Exception {
        signInAsEmployee();
        open("incidents");
        assertEquals("incidents", activity.router().current());
        waitFor("Person am Zaun Nordseite angetroffen und des Geländes verwiesen.");
        waitFor("Fehlalarm der Einbruchmeldeanlage im Lager.");
        click("Bericht öffnen");
        waitFor("Unbekannte Person");
        click("Schließen");
        click("Verlauf");
        waitFor("Meldezeit laut Leitstelle berichtigt.");
        assertTrue(screenText().contains("Betroffenen Lagerbereich ergänzt. | "));
        // Query values are logged as strings, so the id is compared as "602".
        JSONObject query = requests("GET", "watchbook/revisions").get(0).getJSONObject("query");
        assertEquals("incident_report", query.getString("type"));
        assertEquals("602", query.getString("id"));
        click("Schließen");

        click("+ Vorfallsbericht erstellen");
        // Here the first offered choice gives a report for shift 101, while pick(0) for the
        // approval request below gives shift 102.
        pick(0);
        // The form is held before the signature dialog opens, so its positive button can be
        // pressed directly afterwards.
        AlertDialog form = (AlertDialog) dialog();
        type("Beteiligte Personen", "Zwei Jugendliche");
        type("Ausführliche Beschreibung", "Graffiti an der Südwand, Personen flüchteten.");
        // Traced against the assertions: supervisor yes, injured no, police yes, complaint yes
        // gives persons_injured 0 and police_present and criminal_complaint 1. So "no" is sent as
        // 0 and "yes" as 1.
        answer(1, 2, 1, 1);
        type("Aktenzeichen", "AZ 123/27");
        click("Vorfallsbericht unterschreiben");
        drawSignature();
        click("Übernehmen");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject report = posted("watchbook/incident-create");
        assertEquals(101, report.getInt("shift_id"));
        assertEquals(LocalDate.now().toString(), report.getString("incident_date"));
        assertEquals(1, report.getInt("police_present"));
        assertEquals(1, report.getInt("criminal_complaint"));
        assertEquals("AZ 123/27", report.getString("case_number"));
        assertEquals(0, report.getInt("persons_injured"));
        assertTrue(report.getString("signature_data").startsWith("data:image/png;base64,"));

        waitUntil(() -> dialog() == null, "the report form to close");
        waitFor("Freigabe für verspäteten Bericht anfragen");
        click("Freigabe für verspäteten Bericht anfragen");
        pick(0);
        assertEquals(102, posted("watchbook/incident-approval-request").getInt("shift_id"));
    }

    /**
     * Each save meets the next refusal in turn: empty description, unanswered questions, the
     * complaint question alone left open, then no signature. None of these saves posts a report.
     */
    @Test public void incidentFormRefusesMissingAnswersAndSignature() {
        signInAsEmployee();
        open("incidents");
        waitFor("Fehlalarm der Einbruchmeldeanlage im Lager.");
        click("+ Vorfallsbericht erstellen");
        pick(0);
        EditText report = type("Ausführliche Beschreibung", "");
        click("Bericht speichern");
        assertEquals("Bitte den Vorfall ausführlich beschreiben.", String.valueOf(report.getError()));
        type("Ausführliche Beschreibung", "Streit im Foyer geschlichtet.");
        click("Bericht speichern");
        waitForToast("Bitte die Ja-/Nein-Fragen vollständig beantworten.");
        answer(1, 2, 1);
        click("Bericht speichern");
        waitForToast("Bitte angeben, ob eine Strafanzeige aufgenommen wurde.");
        answer(1, 2, 1, 2);
        click("Bericht speichern");
        waitForToast("Bitte den Vorfallsbericht unterschreiben.");
        assertTrue(requests("POST", "watchbook/incident-create").isEmpty());
    }

    @Test public void incidentIsEditedWithReasonAndDeleted() throws Exception {
        signInAsEmployee();
        open("incidents");
        waitFor("Person am Zaun Nordseite angetroffen und des Geländes verwiesen.");
        click("Bearbeiten");
        AlertDialog form = (AlertDialog) dialog();
        EditText reason = type("Grund der nachträglichen Änderung", "");
        click("Änderung speichern");
        assertEquals("Bitte den Grund der Änderung angeben.", String.valueOf(reason.getError()));
        type("Grund der nachträglichen Änderung", "Uhrzeit nach Videoauswertung korrigiert.");
        click("Änderung unterschreiben");
        drawSignature();
        click("Übernehmen");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject update = posted("watchbook/incident-update");
        assertEquals(601, update.getInt("incident_id"));
        // The date and time sent are the report's stored ones, since the form changes only the
        // reason.
        assertEquals("2027-01-03", update.getString("incident_date"));
        assertEquals("22:10", update.getString("incident_time"));
        assertEquals("Uhrzeit nach Videoauswertung korrigiert.", update.getString("change_reason"));
        waitUntil(() -> dialog() == null, "the report form to close");
        waitFor("Löschen");
        click("Löschen");
        click("Bestätigen");
        assertEquals(601, posted("watchbook/incident-delete").getInt("incident_id"));
    }
}
