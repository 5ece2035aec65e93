/*
 * Validation and formatting for time-account entries and paged account history. Durations are
 * parsed from hour and minute fields, reasons are length-checked, and signed minute totals are
 * formatted as hours. A paged snapshot is checked for a matching revision and strictly descending
 * month cursors. Operation keeps one random key for as long as the intent stays unchanged.
 */
package de.tornera.mobile.v4;

import java.util.UUID;

public final class TimeAccountPolicy {
    private TimeAccountPolicy() {
    }

    /** Returns the entered duration in minutes, or -1 if it is malformed or outside one month. */
    public static int minutes(String hourText, String minuteText) {
        String hours = hourText == null ? "" : hourText.trim();
        String minutes = minuteText == null ? "" : minuteText.trim();
        if (!hours.matches("[0-9]{1,3}") || !minutes.matches("[0-9]{1,2}")) return -1;
        int h = Integer.parseInt(hours);
        int m = Integer.parseInt(minutes);
        int total = h * 60 + m;
        // 744 hours is 31 days, and 44640 is 744 × 60 minutes; hours "744" with minutes "1" gives
        // 44641 and is rejected, and "0" with "0" fails total <= 0.
        return h > 744 || m > 59 || total <= 0 || total > 44640 ? -1 : total;
    }

    public static String reason(String value) {
        String reason = value == null ? "" : value.trim();
        int length = reason.codePointCount(0, reason.length());
        // Returns an error message, or null when the trimmed reason has 10 to 1000 code points.
        return length < 10 || length > 1000 ? "Bitte einen Grund mit 10 bis 1000 Zeichen angeben." : null;
    }

    public static String format(long value) {
        // Division and remainder truncate toward zero, so the sign comes only from the prefix: -75
        // gives "−1:15 h" and 5 gives "0:05 h".
        return (value < 0 ? "\u2212" : "") + Math.abs(value / 60) + ":" + (Math.abs(value % 60) < 10 ? "0" : "") + Math.abs(value % 60) + " h";
    }

    public static boolean revision(String value) {
        // Accepts exactly 64 lowercase hex characters.
        return value != null && value.matches("[a-f0-9]{64}");
    }

    public static boolean month(String value) {
        // Matches a year-month such as "2024-07"; the first year digit must be 1-9, so years run
        // from 1000.
        return value != null && value.matches("[1-9][0-9]{3}-(0[1-9]|1[0-2])");
    }

    /** Rejects an inconsistent multi-page account snapshot. */
    public static String pageError(String pageRevision, String leaseRevision, boolean followUp, String requestCursor,
                                   String requestedFrom, String[] monthCursors, boolean hasMore, String nextCursor) {
        // A follow-up page must carry a well-formed lease revision equal to the page revision.
        if (followUp && (!revision(leaseRevision) || !leaseRevision.equals(pageRevision))) {
            return "Das Stundenkonto wurde inzwischen geändert oder der Server unterstützt keine sichere Fortsetzung. Bitte den Kontoverlauf neu laden.";
        }
        // On the first page previous starts empty, so the first cursor is compared only with
        // requestedFrom.
        String previous = followUp ? requestCursor : "";
        // The page revision may be empty or a well-formed revision; a follow-up page also needs a
        // month-format request cursor.
        if (!month(requestedFrom) || monthCursors == null || pageRevision == null || !(pageRevision.isEmpty() || revision(pageRevision))
            || followUp && !month(previous) || nextCursor == null) {
            return "Die Kontoantwort ist unvollständig. Bitte den Kontoverlauf neu laden.";
        }
        for (String cursor : monthCursors) {
            // Cursors must not be later than requestedFrom, and each must be strictly earlier than
            // the one before it, starting from the request cursor on follow-up pages. Fixed-width
            // month strings compare correctly as text. Example: from "2024-06", cursors
            // "2024-05","2024-04" pass, while "2024-04","2024-04" fail.
            if (!month(cursor) || cursor.compareTo(requestedFrom) > 0 || !previous.isEmpty() && cursor.compareTo(previous) >= 0) {
                return "Die Verlaufsseiten passen nicht zusammen. Bitte den Kontoverlauf neu laden.";
            }
            previous = cursor;
        }
        // When more pages exist, nextCursor must equal the last cursor of this page (previous
        // after the loop) and the page must not be empty; on the last page nextCursor must be
        // empty.
        if (hasMore && (monthCursors.length == 0 || !previous.equals(nextCursor)) || !hasMore && !nextCursor.isEmpty()) {
            return "Der Verlaufscursor ist ungültig. Bitte den Kontoverlauf neu laden.";
        }
        return null;
    }

    /** Reuses the same key as long as the intent stays the same. */
    public static final class Operation {
        /**
         * Both start empty, so the first call always generates a key.
         */
        private String intent = "";
        private String key = "";

        public String keyFor(String currentIntent) {
            // A new 32-character hex key is made on the first call or whenever the intent differs;
            // a repeated equal intent gets the stored key back.
            if (key.isEmpty() || !intent.equals(currentIntent)) {
                intent = currentIntent;
                key = UUID.randomUUID().toString().replace("-", "");
            }
            return key;
        }
    }
}
