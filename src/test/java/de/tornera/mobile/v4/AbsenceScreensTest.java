/*
 * Drives the absence, absence-management and availability screens through the AppDriver helpers,
 * the way a user would, and checks the JSON each action posts. Every flow first enters invalid
 * input and asserts that a message appears and no matching POST was sent, then enters valid input
 * and compares the posted fields. Fields are joined with "|" into one string, so a single
 * assertEquals shows every mismatching value at once. Dialogs are confirmed through their buttons,
 * and waitFor, waitForToast and waitUntil hold the test until the screen has caught up after each
 * step.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AbsenceScreensTest extends AppDriver {
    /**
     * Covers one employee session: a vacation request, withdrawing the pending one, and extending
     * a sick note.
     */
    @Test public void employeeRequestsAnAbsenceWithdrawsAPendingOneAndExtendsASickNote() throws Exception {
        signInAsEmployee();
        open("absences");
        waitFor("Umzug");
        assertTrue(screenText(), screenText().contains("Jahresurlaub") && screenText().contains("Verlängern / AU aktualisieren"));
        click("Neuen Antrag stellen");
        type("Beginn", "2027-02-10");
        // An end of 2027-02-09 lies before the start of 2027-02-10, so the range is invalid.
        type("Ende", "2027-02-09");
        click("Antrag senden");
        waitForToast("Bitte einen gültigen Zeitraum angeben.");
        // The empty list proves the range is rejected on the device, before any request goes out.
        assertTrue(requests("POST", "absences/create").isEmpty());
        type("Ende", "2027-02-12");
        type("Begründung / Hinweis", "Skiurlaub");
        click("Antrag senden");
        JSONObject request = posted("absences/create");
        // The type defaults to vacation and au_status to pending, since neither field was set by
        // the test.
        assertEquals("vacation|2027-02-10|2027-02-12|Skiurlaub|pending", request.getString("type") + "|" + request.getString("starts_on")
                + "|" + request.getString("ends_on") + "|" + request.getString("reason") + "|" + request.getString("au_status"));
        waitForToast("Antrag gesendet.");
        click("Antrag zurückziehen");
        // Withdrawing needs confirmation; only after "Bestätigen" is the delete for absence 42
        // posted.
        click("Bestätigen");
        assertEquals(42, posted("absences/delete").getInt("absence_id"));
        waitForToast("Antrag zurückgezogen.");
        waitFor("Verlängern / AU aktualisieren");
        click("Verlängern / AU aktualisieren");
        type("Letzter Krankheitstag", "2026-12-14");
        click("Aktualisieren");
        // 2026-12-14 is refused as shortening the sick note, while 2026-12-18 below is accepted.
        waitForToast("Das Enddatum darf nicht verkürzt werden.");
        assertTrue(requests("POST", "absences/sick-update").isEmpty());
        type("Letzter Krankheitstag", "2026-12-18");
        ((Spinner) views().stream().filter(Spinner.class::isInstance).findFirst().get()).setSelection(1);
        click("Aktualisieren");
        JSONObject sick = posted("absences/sick-update");
        // expected_revision 1 is sent with the sick update for absence 43.
        assertEquals("43|1|2026-12-18|available", sick.getInt("absence_id") + "|" + sick.getInt("expected_revision") + "|"
                + sick.getString("ends_on") + "|" + sick.getString("au_status"));
        // Passes only once the dialog has closed and the list shows the entry again.
        waitUntil(() -> dialog() == null && screenText().contains("Erkältung"), "sick note list after the update");
    }

    /**
     * Covers a manager session: correcting the vacation calculation, approving a request and
     * deleting one.
     */
    @Test public void managerRecalculatesApprovesAndDeletes() throws Exception {
        signInAsAdmin();
        open("absences-manage");
        waitFor("2 Antrag/Anträge geladen.");
        assertTrue(screenText(), screenText().contains("Mia Muster") && screenText().contains("5 Urlaubstag(e) · 40,00 h berechnet"));
        // The list is requested with status "pending" without any filter being chosen.
        assertEquals("pending", requests("GET", "absences/manage").get(0).getJSONObject("query").getString("status"));
        click("Urlaubsberechnung anpassen");
        type("Abweichende Urlaubstage (JJJJ-MM-TT, optional)", "2027-01-20");
        click("Berechnung speichern");
        // A single date, 2027-01-20, is refused with this message and no recalculation is posted.
        waitFor("Urlaubstage müssen eindeutig sein und im Antragszeitraum liegen.");
        assertTrue(requests("POST", "absences/recalculate").isEmpty());
        type("Abweichende Urlaubstage (JJJJ-MM-TT, optional)", "2027-01-11 2027-01-12");
        // The daily hours keep the German decimal comma and reach the payload as the string "7,5".
        type("Tagesstunden (optional, z. B. 7,5)", "7,5");
        click("Berechnung speichern");
        JSONObject calculation = posted("absences/recalculate");
        // The dates stay space-separated as typed, and review_version is expected to be 64 "b"
        // characters for absence 44.
        assertEquals("44|2027-01-11 2027-01-12|7,5|" + "b".repeat(64), calculation.getInt("absence_id") + "|"
                + calculation.getString("vacation_work_dates") + "|" + calculation.getString("vacation_daily_hours") + "|"
                + calculation.getString("review_version"));
        waitForToast("Änderung gespeichert. Benachrichtigung vorgemerkt.");
        waitFor("2 Antrag/Anträge geladen.");
        // Clears earlier toasts so the wait after approval cannot be satisfied by the toast from
        // the recalculation.
        ShadowToast.reset();
        click("Genehmigen");
        click("Bestätigen");
        JSONObject review = posted("absences/review");
        // The approval posts absence 42 with a review_version of 64 "a" characters, a different
        // value from the recalculation's.
        assertEquals("approved|42|" + "a".repeat(64), review.getString("status") + "|" + review.getInt("absence_id") + "|" + review.getString("review_version"));
        waitForToast("Änderung gespeichert.");
        waitFor("2 Antrag/Anträge geladen.");
        click("Antrag löschen");
        click("Löschen");
        // Deleting posts only the absence id 42.
        assertEquals(42, posted("absences/manage-delete").getInt("absence_id"));
        waitForToast("Änderung gespeichert. E-Mail versendet.");
    }

    /**
     * Covers availability: the change history, a new entry, an edit and a withdrawal.
     */
    @Test public void availabilityShowsHistoryCreatesEditsAndWithdraws() throws Exception {
        signInAsEmployee();
        open("availability");
        waitFor("2 Angaben");
        assertTrue(screenText(), screenText().contains("Nicht verfügbar · Mia Muster") && screenText().contains("20.12.2026 08:00 (+01:00)"));
        click("Verlauf");
        waitFor("Revision 2 · Geändert");
        click("Schließen");
        click("Neue Angabe");
        type("Beginn · Uhrzeit", "8 Uhr");
        click("Angabe speichern");
        // "8 Uhr" is not HH:mm, so the form shows the format message and nothing is posted.
        waitFor("Datum und Uhrzeit im Format JJJJ-MM-TT / HH:mm angeben.");
        assertTrue(requests("POST", "availability/create").isEmpty());
        type("Beginn · Uhrzeit", "09:00");
        type("Vermerk", "Nur Spätdienst");
        click("Angabe speichern");
        JSONObject entry = posted("availability/create");
        // Only the start was typed; the end is expected at 16:00 without being entered.
        assertTrue(entry.toString(), entry.getString("starts_local").endsWith("T09:00") && entry.getString("ends_local").endsWith("T16:00"));
        // request_key is checked by length only, 32 characters, while user 7 and kind "available"
        // come from the form.
        assertEquals("available|7|Nur Spätdienst|32", entry.getString("kind") + "|" + entry.getLong("user_id") + "|" + entry.getString("note")
                + "|" + entry.getString("request_key").length());
        waitUntil(() -> dialog() == null && screenText().contains("2 Angaben"), "list after the save");
        click("Bearbeiten");
        waitFor("Änderung speichern");
        type("Ende · Uhrzeit", "18:00");
        type("Vermerk", "Nur Frühdienst");
        click("Änderung speichern");
        JSONObject update = posted("availability/update");
        // The edit posts entry 51 at revision 1, keeps the 08:00 start with offset +01:00, and
        // carries the new 18:00 end and note.
        assertEquals("51|1|7|available|2026-12-20T08:00|+01:00|2026-12-20T18:00|Nur Frühdienst", update.getLong("id") + "|"
                + update.getLong("revision") + "|" + update.getLong("user_id") + "|" + update.getString("kind") + "|"
                + update.getString("starts_local") + "|" + update.getString("starts_offset") + "|" + update.getString("ends_local")
                + "|" + update.getString("note"));
        waitUntil(() -> dialog() == null && screenText().contains("2 Angaben"), "list after the edit");
        click("Zurückziehen");
        // Withdrawing needs the second click in the dialog before the POST is sent.
        click("Angabe zurückziehen");
        JSONObject withdrawal = posted("availability/withdraw");
        // The withdrawal sends only id, revision and user id.
        assertEquals("51|1|7", withdrawal.getLong("id") + "|" + withdrawal.getLong("revision") + "|" + withdrawal.getLong("user_id"));
        waitUntil(() -> dialog() == null && screenText().contains("2 Angaben"), "list after the withdrawal");
    }
}
