/*
 * Validates the header fields of an absence request: a type from a fixed set of four, strictly
 * parsed ISO dates with the end not before the start, and a reason of at most 2000 code points. It
 * returns the first German error message, or null when valid.
 */
package de.tornera.mobile.v4;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/** Validation rules for absence requests. */
public final class AbsenceRequestPolicy {
    /**
     * "uuuu" with STRICT resolving rejects dates that do not exist, such as day 31 in a 30-day
     * month, instead of adjusting them.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd")
        .withResolverStyle(ResolverStyle.STRICT);

    private AbsenceRequestPolicy() {}

    /** Returns a user-facing validation error, or null when the input is valid. */
    public static String validate(String type, String dateFrom, String dateUntil, String reason) {
        if (!allowedType(type)) return "Bitte eine gültige Abwesenheitsart auswählen.";
        LocalDate from = parseDate(dateFrom);
        LocalDate until = parseDate(dateUntil);
        // isBefore allows a single-day period where both dates are equal.
        if (from == null || until == null || until.isBefore(from)) {
            return "Bitte einen gültigen Zeitraum angeben.";
        }
        String trimmedReason = reason == null ? "" : reason.trim();
        // Counting code points makes a character outside the Basic Multilingual Plane count once,
        // not twice; a null reason counts as empty.
        if (trimmedReason.codePointCount(0, trimmedReason.length()) > 2000) {
            return "Die Begründung ist zu lang.";
        }
        return null;
    }

    private static boolean allowedType(String type) {
        return "free".equals(type) || "sick_unpaid".equals(type)
            || "sick_paid".equals(type) || "vacation".equals(type);
    }

    /**
     * Null and unparseable input both return null, which validate reports as an invalid period.
     */
    private static LocalDate parseDate(String value) {
        if (value == null) return null;
        try {
            return LocalDate.parse(value.trim(), DATE_FORMAT);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }
}
