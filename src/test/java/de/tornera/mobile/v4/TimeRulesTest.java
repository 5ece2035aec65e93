/*
 * Unit tests that call the static validation, parsing and formatting methods of several policy
 * classes directly, with no Android views involved. Refusals are checked by the returned German
 * message, often only by its prefix, and acceptance by a null result or by parsed fields. Small
 * helpers fix the repeated arguments so each case fits one assertion. Many assertions join several
 * cases with && or ||, so a failure reports only the combined result, not which case broke. The
 * retention test reads the current date, so its inputs are built relative to today.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Rules of the time, absence, planning and task policies (plain Java). */
public class TimeRulesTest {
    /**
     * 2024-05-06 is a Monday and 2024-05-10 the following Friday, so this is the one-week window
     * passed as the absence period.
     */
    private static final String F = "2024-05-06", U = "2024-05-10";

    @Test public void absenceManagementDaysAndHours() {
        // Shows that day lists may be separated by comma, space or semicolon, that hours take a
        // German decimal comma ("7,5"), and that per-day lines are date=hours split by newline,
        // with 24 still accepted.
        assertNull(absence("2024-05-06, 2024-05-10;2024-05-07", "7,5", "2024-05-06=8\n2024-05-10=24"));
        assertNull(absence("", "", "2024-05-08=4"));
        // Refuses a duplicate day and also 2024-05-11, the Saturday just after the window.
        assertTrue(absence("2024-05-06 2024-05-06", "", "").startsWith("Urlaubstage")
            && absence("2024-05-11", "", "").startsWith("Urlaubstage"));
        // Daily hours must be above 0 and at most 24; 24,01 is just over the limit.
        assertTrue(absence("", "0", "").startsWith("Tagesstunden als") && absence("", "24,01", "").startsWith("Tagesstunden als"));
        // A line with a second '=' and two entries joined by a semicolon both fall under the
        // per-line format message.
        assertTrue(absence("", "", "2024-05-06=8=").startsWith("Je Zeile")
            && absence("", "", "2024-05-06=8;2024-05-06=4").startsWith("Je Zeile"));
        assertTrue(absence("2024-05-06", "", "2024-05-07=8").startsWith("Tagesstunden dürfen nur"));
        // 2024-02-30 does not exist, which yields the general date-and-hours message instead of a
        // day-specific one.
        assertEquals("Datums- und Stundenangaben prüfen.", absence("2024-02-30", "", ""));
        // A 21-character hours field gets the length message rather than the hours-range message,
        // so the length check comes first.
        assertEquals("Die Angaben sind zu lang.", absence("", "1".repeat(21), ""));
    }

    private static String absence(String days, String hours, String checked) {
        return AbsenceManagementPolicy.validate(days, hours, checked, F, U);
    }

    @Test public void absenceRequestTypePeriodAndReason() {
        // "holiday" is refused, while "vacation", "free" and "sick_paid" pass below.
        assertEquals("Bitte eine gültige Abwesenheitsart auswählen.", AbsenceRequestPolicy.validate("holiday", F, U, ""));
        // A one-day period (start equals end) with a null reason is valid.
        assertNull(AbsenceRequestPolicy.validate("vacation", F, F, null));
        assertEquals("Bitte einen gültigen Zeitraum angeben.", AbsenceRequestPolicy.validate("free", U, F, ""));
        // 2023 is not a leap year, so 2023-02-29 is refused.
        assertNotNull(AbsenceRequestPolicy.validate("free", "2023-02-29", "2023-03-01", ""));
        // Each emoji is a surrogate pair, two chars. So 2000 of them (4000 chars) pass and 2001
        // (4002 chars) fail; the limit sits at that boundary.
        assertNull(AbsenceRequestPolicy.validate("sick_paid", F, U, "😀".repeat(2000)));
        assertEquals("Die Begründung ist zu lang.", AbsenceRequestPolicy.validate("sick_paid", F, U, "😀".repeat(2001)));
    }

    @Test public void availabilityActorsValuesAndDisplay() {
        assertTrue(AvailabilityPolicy.sameActor(5, 5, "AB", "AB"));
        // Matching needs equal positive ids and equal non-null, non-empty codes; any one missing
        // makes the whole disjunction false.
        assertFalse(AvailabilityPolicy.sameActor(5, 5, "AB", null) || AvailabilityPolicy.sameActor(5, 5, "", "")
            || AvailabilityPolicy.sameActor(0, 0, "AB", "AB"));
        // The date is trimmed and joined to the time with 'T'.
        assertEquals("2024-02-29T08:30", AvailabilityPolicy.localValue(" 2024-02-29 ", "08:30"));
        assertEquals("Gültiges Datum angeben.", refusal("2023-02-29", "08:30"));
        // Year 0999 and 24:00 are outside the accepted range and get the range message, unlike the
        // impossible date above.
        assertTrue(refusal("0999-01-01", "08:30").startsWith("Datum und Uhrzeit") && refusal("2024-05-01", "24:00").startsWith("Datum und Uhrzeit"));
        // An offset value is rewritten as dd.MM.yyyy HH:mm with the offset in parentheses; without
        // an offset the input comes back unchanged.
        assertEquals("01.05.2024 08:30 (+02:00)", AvailabilityPolicy.display("2024-05-01T08:30+02:00"));
        assertEquals("2024-05-01T08:30", AvailabilityPolicy.display("2024-05-01T08:30"));
        // With false the two ids must match. With true a different second id is allowed, but 0
        // still is not.
        assertTrue(AvailabilityPolicy.mayWrite(false, 5, 5) && AvailabilityPolicy.mayWrite(true, 5, 6));
        assertFalse(AvailabilityPolicy.mayWrite(false, 5, 6) || AvailabilityPolicy.mayWrite(true, 5, 0));
    }

    /**
     * Returns "accepted …" on success so an unexpected acceptance shows its value in the failure
     * message.
     */
    private static String refusal(String date, String time) {
        try {
            return "accepted " + AvailabilityPolicy.localValue(date, time);
        } catch (IllegalArgumentException expected) {
            return expected.getMessage();
        }
    }

    @Test public void manualTimeChecksAndCanonicalValues() {
        String a = "2024-05-01T08:00", b = "2024-05-01T08:30";
        assertTrue(manual(0, a, b, "", "x").startsWith("Bitte einen Mitarbeiter"));
        // Equal start and end, a value carrying seconds and an impossible date all fall under the
        // same start-and-end message.
        assertTrue(manual(3, a, a, "", "x").startsWith("Beginn und Ende") && manual(3, a + ":00", b, "", "x").startsWith("Beginn und Ende")
            && manual(3, "2024-02-30T08:00", b, "", "x").startsWith("Beginn und Ende"));
        assertTrue(manual(3, a, b, "", "  ").startsWith("Bitte eine Begründung"));
        // A 31-minute break cannot fit the 30-minute span from 08:00 to 08:30.
        assertTrue(manual(3, a, b, "31", "x").startsWith("Die Pause kann nicht"));
        // Every field is trimmed before validation, and the trimmed values are what the result
        // exposes.
        ManualTimePolicy.Validation ok = ManualTimePolicy.validate(3, " " + a + " ", b, " 30 ", " Nachtrag ");
        assertTrue(ok.valid);
        assertEquals(a + "|30|Nachtrag", ok.clockIn + "|" + ok.breakMinutes + "|" + ok.reason);
        // -5 and an 11-digit value beyond int range are both expected to come out as 0 break
        // minutes, checked through their sum.
        assertEquals(0, ManualTimePolicy.validate(3, a, b, "-5", "x").breakMinutes + ManualTimePolicy.validate(3, a, b, "99999999999", "x").breakMinutes);
    }

    private static String manual(int employee, String in, String out, String pause, String reason) {
        return ManualTimePolicy.validate(employee, in, out, pause, reason).message;
    }

    @Test public void shiftRecurrenceDatesRangeAndWeekdays() {
        // dd.MM.yyyy input is trimmed and converted to ISO order; an impossible date gives ""
        // rather than null.
        assertEquals("2024-03-05", ShiftRecurrencePolicy.toIsoDate(" 05.03.2024 "));
        assertEquals("", ShiftRecurrencePolicy.toIsoDate("30.02.2024"));
        // The end may equal the start or be exactly one year later. One day past that year, or a
        // day before the start, is refused.
        assertTrue(ShiftRecurrencePolicy.validUntil("2024-01-01", "2024-01-01") && ShiftRecurrencePolicy.validUntil("2024-01-01", "2025-01-01"));
        assertFalse(ShiftRecurrencePolicy.validUntil("2024-01-01", "2025-01-02") || ShiftRecurrencePolicy.validUntil("2024-01-01", "2023-12-31"));
        assertTrue(weekdays(1, 7));
        // Weekdays run 1 to 7; 8, 0, a null element (which HashSet accepts) and an empty set are
        // each refused.
        assertFalse(weekdays(1, 8) || weekdays(0) || weekdays(2, null) || weekdays());
    }

    private static boolean weekdays(Integer... days) {
        return ShiftRecurrencePolicy.validWeekdays(new HashSet<>(Arrays.asList(days)));
    }

    @Test public void timeAccountEntriesAndFormats() {
        // Hours and minutes are trimmed: 7 h 30 = 7·60 + 30 = 450 minutes, and 744 h is the upper
        // bound of 31·24·60 = 44640.
        assertEquals(450, TimeAccountPolicy.minutes(" 7 ", "30"));
        assertEquals(44640, TimeAccountPolicy.minutes("744", "0"));
        // -1 signals refusal: just over 744 h, a zero total, minutes of 60, and a decimal-comma
        // hour value.
        for (String[] refused : new String[][]{{"744", "1"}, {"0", "0"}, {"1", "60"}, {"1,5", "0"}})
            assertEquals(-1, TimeAccountPolicy.minutes(refused[0], refused[1]));
        // " 123456789 " is 11 chars but only 9 after trimming, so it is too short.
        assertEquals("Bitte einen Grund mit 10 bis 1000 Zeichen angeben.", TimeAccountPolicy.reason(" 123456789 "));
        assertNull(TimeAccountPolicy.reason("😀".repeat(10)));
        assertNotNull(TimeAccountPolicy.reason("x".repeat(1001)));
        // The sign is U+2212, not a hyphen, and minutes are zero-padded: -90 gives 1:30 and -5
        // gives 0:05.
        assertEquals("\u22121:30 h", TimeAccountPolicy.format(-90));
        assertEquals("\u22120:05 h", TimeAccountPolicy.format(-5));
        // A month needs a valid month number and a four-digit year from 1000 on.
        assertTrue(TimeAccountPolicy.month("2024-12") && !TimeAccountPolicy.month("2024-13") && !TimeAccountPolicy.month("0999-01"));
        // A revision is 64 lowercase hex chars; uppercase is refused.
        assertTrue(TimeAccountPolicy.revision("a".repeat(64)) && !TimeAccountPolicy.revision("A".repeat(64)));
        TimeAccountPolicy.Operation operation = new TimeAccountPolicy.Operation();
        // One Operation gives the same 32-hex key for the same payload and a different key for a
        // changed one.
        String key = operation.keyFor("buchen|450");
        assertTrue(key.matches("[0-9a-f]{32}"));
        assertEquals(key, operation.keyFor("buchen|450"));
        assertNotEquals(key, operation.keyFor("buchen|460"));
    }

    @Test public void timeAccountPagesMustFitTogether() {
        String rev = "a".repeat(64);
        // A first page must start at 2024-05. When more is true, the next cursor must name the
        // oldest month shown, here 2024-04.
        assertNull(page("", "", "", true, "2024-04", "2024-05", "2024-04"));
        // A follow-up page after cursor 2024-04 may show 2024-03 when revision and lease match.
        assertNull(page(rev, rev, "2024-04", false, "", "2024-03"));
        // The first page starting at 2024-06 instead of 2024-05 does not fit.
        assertTrue(page("", "", "", false, "", "2024-06").contains("passen nicht"));
        // A month listed twice does not fit.
        assertTrue(page("", "", "", false, "", "2024-04", "2024-04").contains("passen nicht"));
        // A follow-up page must start before its cursor, so repeating 2024-04 is refused.
        assertTrue(page(rev, rev, "2024-04", false, "", "2024-04").contains("passen nicht"));
        assertTrue(page("", "", "", true, "2024-05", "2024-05", "2024-04").contains("cursor ist ungültig"));
        assertTrue(page("", "", "", false, "2024-05", "2024-05").contains("cursor ist ungültig"));
        // On a follow-up page, a revision that differs from the lease means the data changed
        // between pages.
        assertTrue(page(rev, "b".repeat(64), "2024-04", false, "").contains("inzwischen geändert"));
        // "xyz" is not a 64-hex revision, so the page counts as incomplete.
        assertTrue(page("xyz", "", "", false, "").contains("unvollständig"));
    }

    /** A page for the months from 2024-05; a non-empty request cursor makes it a follow-up page. */
    private static String page(String revision, String lease, String requestCursor, boolean more, String next, String... months) {
        // The derived boolean marks a follow-up page exactly when a request cursor is given.
        return TimeAccountPolicy.pageError(revision, lease, !requestCursor.isEmpty(), requestCursor, "2024-05", months, more, next);
    }

    @Test public void planningViewRoleScopeAndSelection() {
        assertTrue(PlanningViewPolicy.allowed("shift_leader", true));
        assertFalse(PlanningViewPolicy.allowed("manager", false) || PlanningViewPolicy.allowed("employee", true));
        // The first two ids must match and be used with a positive fourth id; the third must be 0
        // or equal the fourth.
        assertTrue(PlanningViewPolicy.actor(5, 5, 0, 9) && PlanningViewPolicy.actor(5, 5, 9, 9));
        assertFalse(PlanningViewPolicy.actor(5, 5, 8, 9) || PlanningViewPolicy.actor(5, 6, 0, 9) || PlanningViewPolicy.actor(5, 5, 0, 0));
        assertTrue(PlanningViewPolicy.selection(5, 5, 9, 9) && !PlanningViewPolicy.selection(5, 5, 0, 0));
    }

    @Test public void taskLabelsNoticesSessionsAndStatusChanges() {
        assertEquals("In Bearbeitung|", TaskClientPolicy.label("in_progress") + "|" + TaskClientPolicy.label(null));
        // noticeTask returns the id only for "task_due" with a positive id, and 0 otherwise.
        assertEquals(4, TaskClientPolicy.noticeTask("task_due", 4));
        assertEquals(0, TaskClientPolicy.noticeTask("task_due", 0) + TaskClientPolicy.noticeTask("message", 4));
        // Null third values count as matching, but empty first values or differing third values do
        // not.
        assertTrue(TaskClientPolicy.sameSession("h", "s", null, "h", "s", null));
        assertFalse(TaskClientPolicy.sameSession("", "", "u", "", "", "u") || TaskClientPolicy.sameSession("h", "s", "u", "h", "s", "v"));
        // Without the change flag the first refusal applies before the target status is even
        // checked.
        assertTrue(task("open", "archived", false, true, "").startsWith("Für diese"));
        assertEquals("Ungültiger Aufgabenstatus.", task("open", "archived", true, true, ""));
        // With change but without manage, moving into or out of "cancelled" is refused, even with
        // a note.
        assertTrue(task("open", "cancelled", true, false, "").startsWith("Diese Aufgabe kann nur")
            && task("cancelled", "open", true, false, "Kunde hat erneut angefragt").startsWith("Diese Aufgabe kann nur"));
        // Reopening done to open needs a note; " kurz " is only 4 chars after trimming and is
        // refused.
        assertTrue(task("done", "open", true, false, " kurz ").startsWith("Bitte die Wiederöffnung"));
        assertNull(task("done", "open", true, false, "Nacharbeit nötig"));
        // Keeping the status unchanged needs no note.
        assertNull(task("done", "done", true, false, null));
        assertTrue(task("open", "done", true, false, "x".repeat(1001)).startsWith("Der Aufgabenvermerk"));
    }

    private static String task(String from, String to, boolean change, boolean manage, String note) {
        return TaskClientPolicy.validateStatus(from, to, change, manage, note);
    }

    @Test public void workMinutesCrossMidnightAndNeverGoNegative() {
        // 08:00 to 16:30 is 510 minutes; the trimmed end and a 30-minute break give 480.
        assertEquals(480, WorkTimeMath.calculateMinutes("08:00", " 16:30 ", 30));
        // An end before the start wraps past midnight: 22:00 to 06:00 is 480 minutes.
        assertEquals(480, WorkTimeMath.calculateMinutes("22:00", "06:00", 0));
        // A negative break counts as 0, leaving the full 60 minutes.
        assertEquals(60, WorkTimeMath.calculateMinutes("08:00", "09:00", -15));
        // A 30-minute break over 10 minutes clamps to 0, and "—" and 24:00 are unparseable, so
        // each term is 0.
        assertEquals(0, WorkTimeMath.calculateMinutes("08:00", "08:10", 30) + WorkTimeMath.calculateMinutes("—", "16:00", 0)
            + WorkTimeMath.calculateMinutes("24:00", "16:00", 0));
    }

    @Test public void workRecordsAreKeptThirtyDays() {
        LocalDate today = LocalDate.now();
        // The creation day counts as day one of 30. Created 29 days ago, today is the last day: 0
        // days remain, it is urgent, and it has not yet expired.
        WorkRecordRetention.Status lastDay = WorkRecordRetention.status(today.minusDays(29) + "T10:00:00", "", 0);
        assertEquals(0, lastDay.daysRemaining);
        assertTrue(lastDay.urgent && !lastDay.expired());
        assertTrue(WorkRecordRetention.status(today.minusDays(30).toString(), "", 0).expired());
        // A non-zero millisecond timestamp of now gives 29 days remaining, so it takes precedence
        // over the old date string.
        assertEquals(29, WorkRecordRetention.status("2020-01-01", "", System.currentTimeMillis()).daysRemaining);
        // An explicit last-available date a week ahead replaces the computed one and is not
        // urgent.
        WorkRecordRetention.Status given = WorkRecordRetention.status("2020-01-01", today.plusDays(7).toString(), 0);
        assertTrue(given.lastAvailableOn.equals(today.plusDays(7).toString()) && !given.urgent);
        WorkRecordRetention.Status unknown = WorkRecordRetention.status("—", "", 0);
        // An unparseable date leaves the status unknown and never expired.
        assertFalse(unknown.known || unknown.expired());
    }
}
