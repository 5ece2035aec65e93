package de.tornera.mobile.v4;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Local work records are kept from day 1 to day 30 and removed from day 31. Day 1 is the day the
 * record was saved on this device, or its service date when that time is unknown; a
 * mobile_delete_after date, when given, is the last day instead.
 */
public final class WorkRecordRetention {
    private WorkRecordRetention() {}

    public static final class Status {
        public final boolean known, urgent;
        public final long daysRemaining;
        public final String lastAvailableOn;
        Status(boolean known, long daysRemaining, String lastAvailableOn) { this.known = known; this.daysRemaining = daysRemaining; this.lastAvailableOn = lastAvailableOn; urgent = known && daysRemaining < 7; }
        /** Past the last available day. */
        boolean expired() { return known && daysRemaining < 0; }
    }

    /** Never throws; unusable input gives a Status with known=false. */
    public static Status status(String serviceDate, String mobileDeleteAfter, long localCreatedAtMs) {
        LocalDate last = date(mobileDeleteAfter);
        if (last == null) {
            LocalDate first = localCreatedAtMs > 0 ? Instant.ofEpochMilli(localCreatedAtMs).atZone(ZoneId.systemDefault()).toLocalDate() : date(serviceDate);
            if (first == null) return new Status(false, 0, "");
            last = first.plusDays(29);
        }
        return new Status(true, ChronoUnit.DAYS.between(LocalDate.now(), last), last.toString());
    }

    /** Reads the yyyy-MM-dd prefix of a date or date-time. */
    private static LocalDate date(String value) {
        try { return value == null || value.trim().length() < 10 ? null : LocalDate.parse(value.trim().substring(0, 10)); } catch (Exception ignored) { return null; }
    }
}
