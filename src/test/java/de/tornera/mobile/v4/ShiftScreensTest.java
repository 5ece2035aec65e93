/*
 * Drives the shift screens as a signed-in employee or admin, tapping and typing by visible labels.
 * Each test waits for text the backend data supplies, then checks both the screen text and the
 * requests the app recorded, such as a GET query or a POSTed JSON body. A label followed by " | "
 * in a contains check must end exactly there within the joined screen text. The private helpers
 * keep only calendar loads, open a shift by id without navigating, and find or press a Button by
 * its exact text, letting the UI settle after each action.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The shift screens, the calendar, the running clocks and the home dashboard, driven like a user. */
public class ShiftScreensTest extends AppDriver {
    /**
     * The employee dashboard must show the unread-message and open-confirmation counts. Tapping
     * the next shift card must select shift 102 in the app state and open its details, including
     * the 15-minute figure.
     */
    @Test public void homeShowsTheDayAndOpensANextShift() {
        signInAsEmployee();
        waitFor("Empfangsdienst Süd");
        // Passing screenText() as the message prints everything visible when the count line is
        // missing.
        assertTrue(screenText(), screenText().contains("2 ungelesene Nachrichten | "));
        assertTrue(screenText().contains("1 Bestätigung offen | "));
        tap("Empfangsdienst Süd");
        waitFor("Einsatzdaten");
        assertEquals(102, activity.state().selectedShiftId);
        assertTrue(screenText().contains("15 Min."));
    }

    /**
     * Choosing the open filter must reload the list, and the open shift 103 can then be applied
     * for from its detail page.
     */
    @Test public void shiftListOpensAShiftToApplyFor() throws Exception {
        signInAsEmployee();
        open("shifts");
        waitFor("Veranstaltungsschutz Messe");
        assertTrue(screenText().contains("Objektschutz Nord | ") && screenText().contains("3 Einsätze | "));
        click("Offene");
        waitFor("OFFENE EINSÄTZE");
        List<JSONObject> lists = requests("GET", "shifts/list");
        // Reads the last shifts/list GET, because the first load happened before the filter was
        // chosen; that last load must carry scope=open.
        assertEquals("open", lists.get(lists.size() - 1).getJSONObject("query").getString("scope"));
        tap("Veranstaltungsschutz Messe");
        waitFor("Sicherheit Plus GmbH");
        assertTrue(screenText().contains("Bewerbung möglich | "));
        click("Für Einsatz bewerben");
        assertEquals(103, posted("shifts/apply").getInt("shift_id"));
        waitForToast("Aktion gespeichert.");
    }

    /**
     * The calendar loads the current month once and marks today's cell with its entry count.
     * Picking the day filters the list locally and must not trigger a second calendar request.
     */
    @Test public void calendarShowsTheMonthFiltersADayAndOpensAShift() throws Exception {
        signInAsEmployee();
        open("calendar");
        waitFor("Veranstaltungsschutz Messe");
        assertTrue(screenText().contains("Objektschutz Nord | "));
        JSONObject query = calendarLoads().get(0).getJSONObject("query");
        // The range runs from the first to the last day of the month. In a 30-day month, from is
        // the month's day 01 and to is its day 30.
        assertEquals(YearMonth.now().atDay(1).toString(), query.getString("from"));
        assertEquals(YearMonth.now().atEndOfMonth().toString(), query.getString("to"));
        // A day cell's text is the day number, a newline, then a bullet and the number of entries.
        // For day 17 with two shifts that is "17\n• 2".
        click(LocalDate.now().getDayOfMonth() + "\n\u2022 2");
        waitFor("Alle Termine im Monat");
        // Still exactly one calendar load, so filtering the day used the data already fetched.
        assertEquals(1, calendarLoads().size());
        tap("Veranstaltungsschutz Messe");
        waitFor("Sicherheit Plus GmbH");
        assertEquals(103, activity.state().selectedShiftId);
    }

    /**
     * The edit form must start from shift 101's saved values. Only the location is typed here, so
     * every other field in the update body must equal what the detail already held.
     */
    @Test public void adminEditsAShiftStartingFromItsSavedValues() throws Exception {
        signInAsAdmin();
        openShift(101);
        waitFor("Mindestqualifikationen");
        assertTrue(screenText().contains("Jonas Becker | ") && screenText().contains("Tor 3 ist wegen Bauarbeiten gesperrt."));
        click("Einsatz bearbeiten");
        waitFor("Änderungen speichern");
        type("Ort", "Musterstraße 3, 10115 Berlin");
        click("Änderungen speichern");
        JSONObject body = posted("shifts/update");
        assertEquals(101, body.getInt("shift_id"));
        assertEquals(1, body.getInt("category_id"));
        // The start keeps its saved time: today's ISO date followed by T06:00.
        assertEquals(LocalDate.now() + "T06:00", body.getString("starts_at"));
        assertEquals("Musterstraße 3, 10115 Berlin", body.getString("location"));
        assertEquals(1, body.getInt("shift_leader_id"));
        assertEquals(11, body.getInt("qr_checkin_point_id"));
        assertEquals("required", body.getString("documentation_mode"));
        assertEquals(2, body.getJSONArray("documentation_items").length());
        assertEquals(2, body.getJSONArray("assigned_user_ids").length());
        assertEquals(2, body.getJSONArray("qualification_requirements").length());
        // After saving, the router must return to the shift detail rather than the list.
        waitUntil(() -> "shift-detail".equals(activity.router().current()), "the shift after saving");
    }

    /**
     * The form checks the order of start and end before sending. A refused pair must leave no
     * create POST, and an end on the following day must be accepted.
     */
    @Test public void newShiftIsRefusedWhenItEndsBeforeItStarts() throws Exception {
        signInAsAdmin();
        open("shift-form");
        waitFor("PLANUNG");
        type("Beginn · TT.MM.JJJJ HH:MM", "10.01.2027 18:00");
        type("Ende · TT.MM.JJJJ HH:MM", "10.01.2027 08:00");
        // press() clicks the exact Button, because the form's title may carry the same words as
        // its submit button.
        press("Einsatz anlegen");
        waitForToast("Das Einsatzende muss nach dem Beginn liegen.");
        assertTrue(requests("POST", "shifts/create").isEmpty());
        type("Ende · TT.MM.JJJJ HH:MM", "11.01.2027 02:00");
        type("Ort", "Messedamm 22, 14055 Berlin");
        press("Einsatz anlegen");
        JSONObject body = posted("shifts/create");
        // A create body carries no shift_id, which separates it from the update body in the edit
        // test.
        assertFalse(body.has("shift_id"));
        assertEquals(1, body.getInt("category_id"));
        // A value typed as day.month.year hours:minutes is sent as year-month-dayThh:mm.
        assertEquals("2027-01-10T18:00", body.getString("starts_at"));
        assertEquals("2027-01-11T02:00", body.getString("ends_at"));
        assertEquals("Messedamm 22, 14055 Berlin", body.getString("location"));
        waitUntil(() -> "shifts".equals(activity.router().current()), "the shift list after saving");
    }

    /**
     * The first press loads the staff of the shift's object and keeps the button disabled until
     * they arrive. The second press asks for a planning preview of the chosen person, who is
     * already assigned and whose qualification leaves a gap.
     */
    @Test public void leadChecksTheStaffingOfAShift() throws Exception {
        signInAsAdmin();
        openShift(101);
        press("Besetzung prüfen");
        waitUntil(() -> button("Besetzung prüfen").isEnabled(), "the staff of the shift's object");
        Spinner people = null;
        // Keeps the last Spinner in view order, which is the one holding the people to check.
        for (View view : views()) if (view instanceof Spinner) people = (Spinner) view;
        assertEquals(2, people.getCount());
        press("Besetzung prüfen");
        waitFor("Bereits in diesem Einsatz eingeteilt.");
        assertTrue(screenText().contains("Ersthelfer · benötigt 1, aktuell 0"));
        // Query values are compared as strings, e.g. "7" and "101", because they come from the
        // request's query.
        JSONObject query = requests("GET", "shifts/planning-preview").get(0).getJSONObject("query");
        assertEquals("7", query.getString("user_id"));
        assertEquals("101", query.getString("shift_id"));
    }

    /**
     * Planning a patrol round must be refused until it has a name. A named round is then posted
     * with the dialog's preset point, scan count and minute values. The window list reloads after
     * the create and again after cancelling window 82.
     */
    @Test public void leadSeesPatrolWindowsAndPlansARound() throws Exception {
        signInAsAdmin();
        openShift(101);
        click("Kontrollrundgänge");
        waitFor("Rundgang Nord · Tiefgarage");
        assertTrue(screenText().contains("Rundgang Nord · Haupteingang | "));
        click("Rundgang für diese Schicht festlegen");
        waitFor("Abstände sind tatsächlich verstrichene Minuten");
        click("Rundgangsserie verbindlich planen");
        // The validation message appears, and the following check proves no patrol/create was
        // sent.
        waitFor("Name, Kontrollpunkt, 1–200 Pflichtscans und ganze Minuten angeben.");
        assertTrue(requests("POST", "patrol/create").isEmpty());
        type("Rundgangname", "Nachtrunde Nord");
        click("Rundgangsserie verbindlich planen");
        JSONObject body = posted("patrol/create");
        assertEquals(101, body.getInt("shift_id"));
        assertEquals(11, body.getInt("point_id"));
        assertEquals("Nachtrunde Nord", body.getString("round_name"));
        assertEquals(4, body.getInt("scans_required"));
        assertEquals(60, body.getInt("interval_minutes"));
        assertEquals(15, body.getInt("window_minutes"));
        // A non-empty request_key must accompany the create.
        assertFalse(body.getString("request_key").isEmpty());
        // Two windows loads, the initial one and the reload after the create, and the dialog must
        // be gone.
        waitUntil(() -> dialog() == null && requests("GET", "patrol/windows").size() == 2, "the windows reloaded");
        click("Kontrolle absetzen");
        click("Bestätigen");
        JSONObject decision = posted("patrol/decide");
        assertEquals(82, decision.getInt("window_id"));
        assertEquals("cancelled", decision.getString("decision"));
        waitUntil(() -> requests("GET", "patrol/windows").size() == 3, "the windows reloaded after the decision");
    }

    /**
     * Documentation items show ✓ when done and ○ when open. Completing posts the shift id. After
     * the toast, deleting photo 31 needs a confirmation before its POST.
     */
    @Test public void documentationIsCompletedAndAPhotoDeleted() throws Exception {
        signInAsEmployee();
        openShift(101);
        click("Dokumentation fortsetzen");
        waitFor("✓ Notausgang Ost");
        assertTrue(screenText().contains("✓ Eingangsbereich | ") && screenText().contains("○ Besondere Vorkommnisse | "));
        click("Dokumentation abschließen");
        assertEquals(101, posted("shift-documentation/complete").getInt("shift_id"));
        waitForToast("Dokumentation aktualisiert.");
        waitFor("✓ Eingangsbereich");
        click("Löschen");
        click("Bestätigen");
        JSONObject body = posted("shift-documentation/delete");
        assertEquals(101, body.getInt("shift_id"));
        assertEquals(31, body.getInt("photo_id"));
    }

    /**
     * Offering shift 101 must send its id and the optional note. After the list reloads, asking to
     * take swap 41 must offer shift 105 and leave out requested_shift_id entirely.
     */
    @Test public void employeeOffersAShiftAndAsksToTakeAnother() throws Exception {
        signInAsEmployee();
        open("shift-swap");
        waitFor("Revierdienst");
        assertTrue(screenText().contains("Dringend: Direkt übernehmen | ") && screenText().contains("Freigegeben, danke."));
        click("Eigene Schicht anbieten");
        type("Hinweis (optional)", "Arzttermin am Morgen.");
        click("Anbieten");
        JSONObject offer = posted("shift-swaps/offer");
        assertEquals(101, offer.getInt("shift_id"));
        assertEquals("Arzttermin am Morgen.", offer.getString("message"));
        waitForToast("Schichttausch aktualisiert.");
        waitFor("Übernahme / Tausch anfragen");
        click("Übernahme / Tausch anfragen");
        click("Einreichen");
        JSONObject request = posted("shift-swaps/request");
        assertEquals(41, request.getInt("swap_id"));
        assertEquals(105, request.getInt("offered_shift_id"));
        assertFalse(request.has("requested_shift_id"));
    }

    /**
     * The admin sees pending swaps with their notes and approves swap 43. The body must carry the
     * decision and the typed note.
     */
    @Test public void leadApprovesAPendingSwapWithANote() throws Exception {
        signInAsAdmin();
        open("shift-swap");
        waitFor("Jonas Becker → Mia Muster");
        assertTrue(screenText().contains("Lena Schulz → Tom Wache | ") && screenText().contains("Nur Übernahme, keine Gegenschicht. | "));
        click("Freigabe bearbeiten");
        type("Notiz (optional)", "Beide Dienste sind besetzt.");
        click("Freigeben");
        JSONObject body = posted("shift-swaps/decide");
        assertEquals(43, body.getInt("swap_id"));
        assertEquals("approve", body.getString("decision"));
        assertEquals("Beide Dienste sind besetzt.", body.getString("decision_note"));
        waitForToast("Schichttausch aktualisiert.");
    }

    /**
     * Correcting a running clock sends the entry id 71 under both time_entry_id and id, together
     * with the new clock_in in YYYY-MM-DDTHH:mm form.
     */
    @Test public void adminCorrectsTheStartOfARunningClock() throws Exception {
        signInAsAdmin();
        open("running-clock");
        waitFor("Jonas Becker");
        assertTrue(screenText().contains("Mia Muster | "));
        click("Beginn korrigieren");
        type("Beginn · YYYY-MM-DDTHH:mm", LocalDate.now() + "T06:00");
        click("Speichern");
        JSONObject body = posted("clock/live-start-update");
        assertEquals(71, body.getInt("time_entry_id"));
        assertEquals(71, body.getInt("id"));
        assertEquals(LocalDate.now() + "T06:00", body.getString("clock_in"));
        waitForToast("Stempelbeginn gespeichert.");
    }

    /**
     * Returns the shifts/list GETs whose query scope is "calendar", so loads of the shift list
     * with other scopes do not count.
     */
    private List<JSONObject> calendarLoads() {
        List<JSONObject> loads = requests("GET", "shifts/list");
        loads.removeIf(entry -> !"calendar".equals(entry.optJSONObject("query").optString("scope")));
        return loads;
    }

    /**
     * Opens a shift's detail directly through the activity, then lets the UI settle before the
     * caller looks at the screen.
     */
    private void openShift(int id) {
        activity.openShift(id);
        settle();
    }

    /** The button with this label, where a title carries the same words. */
    private Button button(String label) {
        // contentEquals compares the whole text, and only Button views qualify. A title or longer
        // label containing the same words therefore never matches.
        for (View view : views()) if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        // fail() throws, so the null return below is never reached. The message lists the visible
        // text to show what was on screen.
        fail("No button '" + label + "': " + screenText());
        return null;
    }

    /**
     * Clicks the exact Button found by button() and settles, so the next step sees the screen
     * after the click.
     */
    private void press(String label) {
        button(label).performClick();
        settle();
    }
}
