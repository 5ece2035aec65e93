/*
 * Static checks for shift recurrence input: a displayed day.month.year date is converted to ISO
 * form, an ISO end date is checked against an anchor date, and a weekday set is range-checked.
 * Each check returns "" or false instead of throwing on null, blank or unparsable input.
 */
package de.tornera.mobile.v4;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.Set;

public final class ShiftRecurrencePolicy {
    /**
     * STRICT resolving with the "uuuu" year pattern rejects impossible dates such as 2023-02-29
     * instead of adjusting them.
     */
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.GERMANY)
        .withResolverStyle(ResolverStyle.STRICT);

    private ShiftRecurrencePolicy() {
    }

    public static String toIsoDate(String displayedDate) {
        if (displayedDate == null || displayedDate.trim().isEmpty()) return "";
        try {
            // Example: " 05.03.2024 " is trimmed and parsed, giving "2024-03-05"; "31.04.2024"
            // fails under STRICT and yields "".
            return LocalDate.parse(displayedDate.trim(), DISPLAY_DATE).format(ISO_DATE);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static boolean validUntil(String anchorDate, String untilDate) {
        if (anchorDate == null || untilDate == null) return false;
        try {
            LocalDate anchor = LocalDate.parse(anchorDate.trim(), ISO_DATE);
            LocalDate until = LocalDate.parse(untilDate.trim(), ISO_DATE);
            // The window includes both ends: with anchor 2024-01-01 the end may fall from
            // 2024-01-01 through 2025-01-01 (anchor plus 366 days).
            return !until.isBefore(anchor) && !until.isAfter(anchor.plusDays(366));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean validWeekdays(Set<Integer> weekdays) {
        if (weekdays == null || weekdays.isEmpty()) return false;
        for (Integer weekday : weekdays) {
            // Only 1 through 7 are accepted; one null element or a 0 makes the whole set invalid.
            if (weekday == null || weekday < 1 || weekday > 7) return false;
        }
        return true;
    }
}
