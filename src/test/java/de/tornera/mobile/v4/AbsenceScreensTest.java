package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AbsenceScreensTest extends AppDriver {
    @Test public void employeeRequestsAnAbsenceAndWithdrawsAPendingOne() throws Exception {
        signInAsEmployee();
        open("absences");
        waitFor("Umzug");
        assertTrue(screenText(), screenText().contains("Jahresurlaub") && screenText().contains("Verlängern / AU aktualisieren"));
        click("Neuen Antrag stellen");
        type("Beginn", "2027-02-10");
        type("Ende", "2027-02-09");
        click("Antrag senden");
        waitForToast("Bitte einen gültigen Zeitraum angeben.");
        assertTrue(requests("POST", "absences/create").isEmpty());
        type("Ende", "2027-02-12");
        type("Begründung / Hinweis", "Skiurlaub");
        click("Antrag senden");
        JSONObject request = posted("absences/create");
        assertEquals("vacation|2027-02-10|2027-02-12|Skiurlaub|pending", request.getString("type") + "|" + request.getString("starts_on")
                + "|" + request.getString("ends_on") + "|" + request.getString("reason") + "|" + request.getString("au_status"));
        waitForToast("Antrag gesendet.");
        click("Antrag zurückziehen");
        click("Bestätigen");
        assertEquals(42, posted("absences/delete").getInt("absence_id"));
    }

    @Test public void managerApprovesAndTheCalculationChecksItsDays() throws Exception {
        signInAsAdmin();
        open("absences-manage");
        waitFor("2 Antrag/Anträge geladen.");
        assertTrue(screenText(), screenText().contains("Mia Muster") && screenText().contains("5 Urlaubstag(e) · 40,00 h berechnet"));
        assertEquals("pending", requests("GET", "absences/manage").get(0).getJSONObject("query").getString("status"));
        click("Urlaubsberechnung anpassen");
        type("Abweichende Urlaubstage (JJJJ-MM-TT, optional)", "2027-01-20");
        click("Berechnung speichern");
        waitFor("Urlaubstage müssen eindeutig sein und im Antragszeitraum liegen.");
        assertTrue(requests("POST", "absences/recalculate").isEmpty());
        click("Abbrechen");
        click("Genehmigen");
        click("Bestätigen");
        JSONObject review = posted("absences/review");
        assertEquals("approved|42|" + "a".repeat(64), review.getString("status") + "|" + review.getInt("absence_id") + "|" + review.getString("review_version"));
        waitForToast("Änderung gespeichert.");
    }

    @Test public void availabilityShowsEntriesAndHistoryAndSavesANewEntry() throws Exception {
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
        waitFor("Datum und Uhrzeit im Format JJJJ-MM-TT / HH:mm angeben.");
        assertTrue(requests("POST", "availability/create").isEmpty());
        type("Beginn · Uhrzeit", "09:00");
        type("Vermerk", "Nur Spätdienst");
        click("Angabe speichern");
        JSONObject entry = posted("availability/create");
        assertTrue(entry.toString(), entry.getString("starts_local").endsWith("T09:00") && entry.getString("ends_local").endsWith("T16:00"));
        assertEquals("available|7|Nur Spätdienst|32", entry.getString("kind") + "|" + entry.getLong("user_id") + "|" + entry.getString("note")
                + "|" + entry.getString("request_key").length());
    }
}
