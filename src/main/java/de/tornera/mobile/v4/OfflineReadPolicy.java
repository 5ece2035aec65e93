/*
 * Holds the offline read rules: which routes may be cached, which failures deny access and which
 * may fall back to a cached answer. It also checks whether a scope and user id form a cache owner,
 * and turns a route and its query into a cache key.
 */
package de.tornera.mobile.v4;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class OfflineReadPolicy {
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList("bootstrap","dashboard","shifts/list","shifts/detail","work-record/options","service-instructions/list","service-instructions/detail","watchbook/list","watchbook/incidents","tasks/list","tasks/detail","time-account/statement","handovers/options","handovers/list","handovers/detail"));
    private OfflineReadPolicy() {}
    public static boolean allowed(String route) { return ROUTES.contains(route); }
    public static boolean authorizationDenied(int status, String code) { return status == 401 || status == 403 || code != null && (code.startsWith("AUTH_") || "FORBIDDEN".equals(code) || "MFA_REQUIRED".equals(code) || "ACCOUNT_LOCKED".equals(code)); }
    /**
     * Denial always wins, so a 500 carrying an AUTH_ code gets no fallback. Only a status-0
     * NETWORK failure, 408, 500 or 502 to 504 can fall back; a 404 cannot.
     */
    public static boolean fallback(int status, String code) { return !authorizationDenied(status, code) && ((status == 0 && "NETWORK".equals(code)) || status == 408 || status == 500 || status == 502 || status == 503 || status == 504); }
    /**
     * The whole scope must be 32 lowercase hex characters and the user id positive.
     */
    public static boolean owner(String scope, long userId) { return scope != null && scope.matches("[a-f0-9]{32}") && userId > 0; }
    public static String key(String route, Map<String,String> query) {
        if (!allowed(route)) throw new IllegalArgumentException("Route has no offline read contract.");
        // Sorting makes the key independent of insertion order; more than 30 parameters are
        // rejected.
        TreeMap<String,String> sorted = query == null ? new TreeMap<>() : new TreeMap<>(query); if (sorted.size() > 30) throw new IllegalArgumentException("Too many cache parameters.");
        // Length-prefixed entries keep different parameter sets from producing the same text.
        StringBuilder raw = new StringBuilder(route).append('\n');
        // Example: shifts/list with scope=assigned hashes "shifts/list", newline,
        // "5:scope=8:assigned", newline. Null or over-long keys or values throw.
        for (Map.Entry<String,String> item : sorted.entrySet()) { String key=item.getKey(), value=item.getValue(); if (key == null || key.length() > 100 || value == null || value.length() > 2000) throw new IllegalArgumentException("Invalid cache parameter."); raw.append(key.length()).append(':').append(key).append('=').append(value.length()).append(':').append(value).append('\n'); }
        // The result is always 64 lowercase hex characters; the mask prints each signed byte as
        // two unsigned digits.
        try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(raw.toString().getBytes(StandardCharsets.UTF_8)); StringBuilder out=new StringBuilder(); for (byte b : digest) out.append(String.format(Locale.ROOT,"%02x", b & 0xff)); return out.toString(); } catch (Exception exception) { throw new IllegalStateException("Offline cache key unavailable.", exception); }
    }
}
