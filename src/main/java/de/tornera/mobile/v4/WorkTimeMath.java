package de.tornera.mobile.v4;

/** Working minutes from "HH:mm" times. */
public final class WorkTimeMath {
    private WorkTimeMath() {}

    /**
     * An end before the start crosses midnight. The break is subtracted and the result never
     * goes below 0; a time that is not HH:mm (such as "—") gives 0.
     */
    public static int calculateMinutes(String start, String end, int pause) {
        int from = minuteOfDay(start), to = minuteOfDay(end);
        if (from < 0 || to < 0) return 0;
        if (to < from) to += 24 * 60;
        return Math.max(0, to - from - Math.max(0, pause));
    }

    private static int minuteOfDay(String value) {
        if (value == null || !value.trim().matches("([01]\\d|2[0-3]):[0-5]\\d")) return -1;
        String text = value.trim();
        return Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3, 5));
    }
}
