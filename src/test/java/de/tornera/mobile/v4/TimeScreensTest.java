/*
 * UI tests that drive the time screens through helpers inherited from AppDriver: sign in, open a
 * route, type, click and wait for text or toasts. They then inspect the recorded requests and the
 * JSON bodies the app posted. Route data is adjusted with data(...) before signing in to switch on
 * options or clear confirmations. Input refused on the device is checked both by its message and
 * by the absence of a POST.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TimeScreensTest extends AppDriver {
    @Test public void timesheetShowsTheMonthPrintsItAndOpensTheTimeAccount() throws Exception {
        signInAsEmployee();
        open("timesheet");
        waitFor("Objekt Messe");
        // Passing screenText as the assertion message prints the whole screen when the check
        // fails.
        assertTrue(screenText(), screenText().contains("Objekt Hafen") && screenText().contains("15:30 h"));
        click("PDF / Drucken");
        waitFor("Stundenzettel 2026-12");
        List<JSONObject> months = requests("GET", "timesheet/month");
        // The last GET is checked because an earlier request to the same route loaded the month
        // for display.
        assertEquals("print-html", months.get(months.size() - 1).getJSONObject("query").getString("format"));
        click("Schließen");
        click("Stundenkonto & Verlauf");
        waitFor("2 Monate geladen.");
        assertEquals("time-account", activity.router().current());
        assertTrue(screenText(), screenText().contains("2026-11 · Abgeschlossen"));
    }

    @Test public void ownTimeAccountBooksAWithdrawalLoadsMoreMonthsAndReversesABooking() throws Exception {
        // can_book and can_withdraw in the statement response enable the booking and withdrawal
        // controls used below.
        data(d -> d.getJSONObject("routes").getJSONObject("time-account/statement").put("can_book", true).put("can_withdraw", true));
        signInAsEmployee();
        open("more");
        // The own-time-account entry is found by its view tag and clicked directly.
        activity.getWindow().getDecorView().findViewWithTag("more-own-time-account").performClick();
        waitFor("2 Monate geladen.");
        assertTrue(screenText(), screenText().contains("Ausgleich Minusstunden Dezember") && screenText().contains("12:30 h"));
        click("Zeitguthaben ausdrücklich nutzen");
        type("Stunden", "2");
        type("Minuten", "30");
        type("Grund (10 bis 1000 Zeichen)", "kurz");
        click("Ausgleich verbindlich buchen");
        // "kurz" is shorter than 10 characters, so the app refuses it itself and sends no request.
        waitFor("Bitte einen Grund mit 10 bis 1000 Zeichen angeben.");
        assertTrue(requests("POST", "time-account/withdraw").isEmpty());
        type("Grund (10 bis 1000 Zeichen)", "Ausgleich der Minusstunden im Dezember");
        click("Ausgleich verbindlich buchen");
        JSONObject booking = posted("time-account/withdraw");
        // 2 h 30 is sent as 150 minutes, with a 32-char request id like the keys of
        // TimeAccountPolicy.Operation.
        assertEquals("7|2026-12|150|32", booking.getInt("user_id") + "|" + booking.getString("month") + "|" + booking.getInt("minutes")
                + "|" + booking.getString("request_id").length());
        waitForToast("Zeitkontobuchung bestätigt.");
        // After the confirmation the statement reloads and is back to its first two months.
        waitFor("2 Monate geladen.");
        click("Weitere Monate laden");
        waitFor("4 Monate geladen.");
        assertTrue(screenText(), screenText().contains("2026-09 · Abgeschlossen") && screenText().contains("Mit Gegenbuchung #28 storniert."));
        List<JSONObject> statements = requests("GET", "time-account/statement");
        // The follow-up load asks for months before 2026-11, the oldest month on the first page.
        assertEquals("2026-11", statements.get(statements.size() - 1).getJSONObject("query").getString("before_month"));
        // Clears the toasts recorded so far, because the reversal waits for the same confirmation
        // text as the booking.
        ShadowToast.reset();
        click("Mit Gegenbuchung stornieren");
        type("Grund (10 bis 1000 Zeichen)", "Ausgleich doppelt gebucht");
        click("Gegenbuchung bestätigen");
        JSONObject reversal = posted("time-account/reverse");
        // A reversal names booking 31 and carries no minutes field.
        assertEquals("7|2026-12|31|Ausgleich doppelt gebucht|false", reversal.getInt("user_id") + "|" + reversal.getString("month") + "|"
                + reversal.getLong("booking_id") + "|" + reversal.getString("reason") + "|" + reversal.has("minutes"));
        waitForToast("Zeitkontobuchung bestätigt.");
    }

    @Test public void capturedTimesAreConfirmedAndDeviationsReviewed() throws Exception {
        // A JSON null confirmed_at is still unconfirmed.
        data(d -> d.getJSONObject("routes").getJSONObject("timesheet/captured").getJSONArray("entries").getJSONObject(0).put("confirmed_at", JSONObject.NULL));
        signInAsAdmin();
        open("captured-times");
        waitFor("Tom Wächter");
        assertTrue(screenText(), screenText().contains("Mia Muster") && screenText().contains("Bestätigt von"));
        click("Für Stundenzettel bestätigen");
        click("Bestätigen");
        // Confirming posts the id of the entry whose confirmed_at was nulled, 61.
        assertEquals(61, posted("timesheet/entry-confirm").getInt("entry_id"));
        waitForToast("Arbeitszeit bestätigt.");
        open("deviations");
        waitFor("Für Stundenzettel bestätigen");
        // A negative deviation is shown with the U+2212 minus sign.
        waitFor("−15 Min.");
        assertTrue(screenText(), screenText().contains("+25 Min.") && screenText().contains("Ablösung kam später"));
        click("Prüfen");
        type("Bemerkung (optional)", "Ablösung bestätigt");
        click("Speichern");
        JSONObject review = posted("clock/deviations/review");
        // Reviewing request 71 sends action adjust_shift together with the optional note.
        assertEquals("71|adjust_shift|Ablösung bestätigt", review.getInt("request_id") + "|" + review.getString("review_action")
                + "|" + review.getString("manager_note"));
        waitForToast("Zeitfreigabe gespeichert.");
    }

    @Test public void manualTimeRefusesAMissingReasonThenBooks() throws Exception {
        signInAsEmployee();
        open("manual-time");
        waitFor("Mia Muster · 1007");
        List<Spinner> spinners = new ArrayList<>();
        for (View view : views()) if (view instanceof Spinner) spinners.add((Spinner) view);
        // Spinners are taken in view order, and the second item is picked in the first two; the
        // post below carries employee 9 and category 4.
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(1);
        type("Beginn · YYYY-MM-DDTHH:MM", "2026-12-16T06:00");
        type("Ende · YYYY-MM-DDTHH:MM", "2026-12-16T14:00");
        type("Pause in Minuten", "30");
        Button save = null;
        // The save button is found by its exact text and kept, so the same button is clicked again
        // after the reason is typed.
        for (View view : views()) if (view instanceof Button && "Arbeitszeit nachbuchen".contentEquals(((Button) view).getText())) save = (Button) view;
        save.performClick();
        waitForToast("Bitte eine Begründung angeben.");
        // The missing reason is refused on the device, so no manual-create request exists yet.
        assertTrue(requests("POST", "clock/manual-create").isEmpty());
        type("Begründung", "Stempeluhr am Objekt defekt");
        save.performClick();
        JSONObject booking = posted("clock/manual-create");
        assertEquals("9|4|2026-12-16T06:00|2026-12-16T14:00|30|Stempeluhr am Objekt defekt", booking.getInt("employee_id") + "|"
                + booking.getInt("category_id") + "|" + booking.getString("clock_in") + "|" + booking.getString("clock_out") + "|"
                + booking.getInt("break_minutes") + "|" + booking.getString("reason"));
        waitForToast("Arbeitszeit nachgebucht.");
    }

    @Test public void reportsAndObjectMonthShowTheFirstObjectsMonth() throws Exception {
        // Clearing confirmed_at on the second entry makes the report show that entry's approval as
        // open.
        data(d -> d.getJSONObject("routes").getJSONObject("timesheet/object-month").getJSONArray("entries").getJSONObject(1).put("confirmed_at", JSONObject.NULL));
        signInAsAdmin();
        open("reports");
        waitFor("Netto gesamt");
        assertTrue(screenText(), screenText().contains("Tom Wächter") && screenText().contains("Freigabe offen") && screenText().contains("15:00 h"));
        // Both reports and object month query category 3, the first object's category.
        assertEquals("3", requests("GET", "timesheet/object-month").get(0).getJSONObject("query").getString("category_id"));
        open("object-month");
        waitFor("2 Nachweis(e)");
        assertTrue(screenText(), screenText().contains("Objektschutz") && screenText().contains("Einsatzleitung ✓ · Kunde offen"));
        assertEquals("3", requests("GET", "work-record/object-month").get(0).getJSONObject("query").getString("category_id"));
    }
}
