/*
 * Provides stateless rules for availability entries: which routes change data, whether the session
 * and local identities match, building and displaying local datetime text, mapping statuses to
 * labels, and deciding who may write an entry.
 */
package de.tornera.mobile.v4;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Pure authorization and input rules for the native availability module. */
public final class AvailabilityPolicy {
    private AvailabilityPolicy() {}

    /**
     * Exactly these three routes count as mutations; any other route, including null, does not.
     */
    public static boolean mutationRoute(String route) {
        return "availability/create".equals(route)
            || "availability/update".equals(route)
            || "availability/withdraw".equals(route);
    }

    /**
     * Requires a positive session user equal to the local user and a non-empty session company
     * equal to the local one; a null local company fails.
     */
    public static boolean sameActor(long sessionUser, long localUser,
        String sessionCompany, String localCompany) {
        return sessionUser > 0
            && sessionUser == localUser
            && sessionCompany != null
            && !sessionCompany.isEmpty()
            && sessionCompany.equals(localCompany);
    }

    /**
     * Works in two stages: regexes fix the shape (year 1000–9999, hour 00–23, minute 00–59), then
     * a strict UTC parse rejects dates that do not exist. The result has the form
     * "YYYY-MM-DDTHH:mm".
     */
    public static String localValue(String date, String time) {
        String dateText = date == null ? "" : date.trim();
        String timeText = time == null ? "" : time.trim();
        if (!dateText.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}")
            || !timeText.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) {
            throw new IllegalArgumentException("Datum und Uhrzeit im Format JJJJ-MM-TT / HH:mm angeben.");
        }
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = parser.parse(dateText, position);
        // The index check rejects trailing text after the date, and the format round trip rejects
        // any value the parser would normalise, such as month 13.
        if (parsed == null || position.getIndex() != dateText.length()
            || !parser.format(parsed).equals(dateText)) {
            throw new IllegalArgumentException("Gültiges Datum angeben.");
        }
        return dateText + "T" + timeText;
    }

    /**
     * Unknown statuses are returned unchanged, and null becomes "".
     */
    public static String label(String status) {
        if ("available".equals(status)) return "Verfügbar";
        if ("preferred".equals(status)) return "Dienstwunsch";
        if ("unavailable".equals(status)) return "Nicht verfügbar";
        return status == null ? "" : status;
    }

    /** Formats a stored canonical local datetime without parsing it via Date. */
    public static String display(String value) {
        // Values shorter than 22 characters are returned unchanged. Longer ones are sliced by
        // fixed positions, so "YYYY-MM-DDTHH:MM:SS+01:00" becomes "DD.MM.YYYY HH:MM (:SS+01:00)",
        // with everything from index 16 shown in parentheses.
        if (value == null || value.length() < 22) return value == null ? "" : value;
        return value.substring(8, 10) + "."
            + value.substring(5, 7) + "." + value.substring(0, 4)
            + " " + value.substring(11, 16) + " (" + value.substring(16) + ")";
    }

    /**
     * Both ids must be positive, and writing for another user requires the override right, while
     * writing one's own entry does not.
     */
    public static boolean mayWrite(boolean canOverrideOwner, long actorUserId,
        long targetUserId) {
        return actorUserId > 0 && targetUserId > 0
            && (canOverrideOwner || actorUserId == targetUserId);
    }
}
