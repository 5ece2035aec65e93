/*
 * Checks the free-text vacation-day and daily-hour fields of an absence against its request
 * period, returning a German message for the first problem found or null when everything passes.
 * validate first collects the selected vacation days into a set, then checks the shared daily
 * hours, then checks each "date=hours" line. The per-day lines are checked against the period, the
 * hours rule, uniqueness and, if any days were selected, membership in those days. validDate and
 * validHours serve both passes. Any exception, including a null argument or an unparseable period
 * bound, becomes one generic message.
 */
package de.tornera.mobile.v4;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/** Validates the vacation days and daily hours of an absence before it is submitted. */
public final class AbsenceManagementPolicy {
    private AbsenceManagementPolicy() {
    }

    public static String validate(String workDates, String dailyHours, String dailyChecked, String dateFrom, String dateUntil) {
        try {
            String dates = workDates.trim();
            String hours = dailyHours.trim();
            String checked = dailyChecked.trim();
            // These size caps are applied to the trimmed text before any parsing, so oversized
            // input is rejected without splitting or parsing it.
            if (dates.length() > 10000 || hours.length() > 20 || checked.length() > 20000) {
                return "Die Angaben sind zu lang.";
            }

            LocalDate from = LocalDate.parse(dateFrom);
            LocalDate until = LocalDate.parse(dateUntil);
            Set<String> days = new HashSet<>();
            Set<String> reportedDays = new HashSet<>();

            if (!dates.isEmpty()) {
                // Days may be separated by any run of commas, semicolons or whitespace, so "a,
                // b;c" yields three tokens.
                for (String rawDay : dates.split("[,;\\s]+")) {
                    // Set.add returns false for a repeated token, so listing the same day twice
                    // fails here just like a day outside the period.
                    if (!validDate(rawDay, from, until) || !days.add(rawDay)) {
                        return "Urlaubstage müssen eindeutig sein und im Antragszeitraum liegen.";
                    }
                }
            }
            if (!hours.isEmpty() && !validHours(hours)) return "Tagesstunden als Zahl größer 0 bis 24 mit höchstens zwei Nachkommastellen angeben.";

            if (!checked.isEmpty()) {
                // Per-day entries are separated by semicolons or line breaks, and consecutive
                // separators collapse into one.
                for (String line : checked.split("[;\\r\\n]+")) {
                    // The limit of -1 keeps trailing empty fields, so "day=" gives two parts with
                    // empty hours (rejected by validHours), while "a=b=c" gives three parts and
                    // fails the length check.
                    String[] parts = line.trim().split("=", -1);
                    if (parts.length != 2 || !validDate(parts[0].trim(), from, until) || !validHours(parts[1].trim()) || !reportedDays.add(parts[0].trim())) {
                        return "Je Zeile ein eindeutiges Datum=Stunden innerhalb des Antragszeitraums angeben.";
                    }
                    // This cross-check only applies when vacation days were listed; with an empty
                    // day list, per-day lines are bounded only by the period.
                    if (!days.isEmpty() && !days.contains(parts[0].trim())) {
                        return "Tagesstunden dürfen nur ausgewählte Urlaubstage betreffen.";
                    }
                }
            }
            return null;
        } catch (Exception exception) {
            return "Datums- und Stundenangaben prüfen.";
        }
    }

    private static boolean validDate(String value, LocalDate from, LocalDate until) {
        // The regex only checks the shape; an impossible value such as month 13 still throws in
        // LocalDate.parse, which validate turns into its generic message.
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        LocalDate parsed = LocalDate.parse(value);
        return !parsed.isBefore(from) && !parsed.isAfter(until);
    }

    private static boolean validHours(String value) {
        // Accepts an integer with an optional one or two decimal places after a dot or comma:
        // "7,5" becomes 7.5 and passes, "7.505" fails the pattern.
        if (!value.matches("\\d+(?:[.,]\\d{1,2})?")) return false;
        BigDecimal number = new BigDecimal(value.replace(',', '.'));
        // The value must be strictly positive and at most 24, so "0" and "24.01" are rejected
        // while "24" is accepted.
        return number.signum() > 0 && number.compareTo(new BigDecimal("24")) <= 0;
    }
}
