/*
 * Checks a manual time entry before it is sent and returns either an error message or the
 * normalised start, end, break and reason in one Validation.
 */
package de.tornera.mobile.v4;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/** Client-side preflight check for manually entered working times. */
public final class ManualTimePolicy {
    /**
     * STRICT resolving with uuuu rejects an impossible day of month instead of adjusting it, and
     * seconds are not accepted.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT);

    private ManualTimePolicy() {}

    /**
     * Checks run in order and the first failure is returned. The times are reformatted from the
     * parsed values, so surrounding whitespace is dropped.
     */
    public static Validation validate(int employeeId, String clockInText, String clockOutText, String breakMinutesText, String reasonText) {
        if (employeeId <= 0) return Validation.invalid("Bitte einen Mitarbeiter auswählen.");
        LocalDateTime clockIn = parseDateTime(clockInText);
        LocalDateTime clockOut = parseDateTime(clockOutText);
        // An end equal to the start is rejected as well.
        if (clockIn == null || clockOut == null || !clockOut.isAfter(clockIn)) return Validation.invalid("Beginn und Ende sind ungültig.");
        String reason = reasonText == null ? "" : reasonText.trim();
        if (reason.isEmpty()) return Validation.invalid("Bitte eine Begründung angeben.");
        // An empty, non-numeric or negative break counts as 0. For example, 08:00 to 08:30 fails
        // with a break of 45 and passes with 30, since the check is strictly greater.
        int breakMinutes = parseBreakMinutes(breakMinutesText);
        if (breakMinutes > Duration.between(clockIn, clockOut).toMinutes()) return Validation.invalid("Die Pause kann nicht länger als die gesamte nachgebuchte Zeit sein.");
        return Validation.valid(DATE_TIME_FORMAT.format(clockIn), DATE_TIME_FORMAT.format(clockOut), breakMinutes, reason);
    }

    private static LocalDateTime parseDateTime(String value) {
        if (value == null) return null;
        try { return LocalDateTime.parse(value.trim(), DATE_TIME_FORMAT); }
        catch (DateTimeParseException ignored) { return null; }
    }

    private static int parseBreakMinutes(String value) {
        if (value == null || value.trim().isEmpty()) return 0;
        try { return Math.max(0, Integer.parseInt(value.trim())); }
        catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Either the message is set and the other fields are empty or 0, or valid is true and the
     * message is empty.
     */
    public static final class Validation {
        public final boolean valid;
        public final String message;
        public final String clockIn;
        public final String clockOut;
        public final int breakMinutes;
        public final String reason;

        private Validation(boolean valid, String message, String clockIn, String clockOut, int breakMinutes, String reason) {
            this.valid = valid;
            this.message = message;
            this.clockIn = clockIn;
            this.clockOut = clockOut;
            this.breakMinutes = breakMinutes;
            this.reason = reason;
        }

        private static Validation invalid(String message) { return new Validation(false, message, "", "", 0, ""); }

        private static Validation valid(String clockIn, String clockOut, int breakMinutes, String reason) {
            return new Validation(true, "", clockIn, clockOut, breakMinutes, reason);
        }
    }
}
