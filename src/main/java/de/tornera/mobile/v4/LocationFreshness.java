package de.tornera.mobile.v4;

/** Accepts a location fix only with valid coordinates and an age of at most 30 seconds. */
public final class LocationFreshness {
    private static final long MAX_FIX_AGE_NANOS = 30L * 1_000_000_000L;
    private LocationFreshness() {}
    public static boolean usable(double latitude, double longitude, long nowNanos, long fixNanos) {
        // Fixes stamped in the future or without a timestamp are rejected. The age limit is
        // inclusive at exactly 30 s.
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && fixNanos > 0 && nowNanos >= fixNanos && nowNanos - fixNanos <= MAX_FIX_AGE_NANOS;
    }
}
