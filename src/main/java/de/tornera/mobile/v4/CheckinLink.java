/*
 * parse accepts either a bare 64-digit hex token or a link. A link must use the custom scheme or
 * http(s) and one of the accepted hosts. From a link it reads the token, kind and company out of
 * the query string. It then checks the token and normalizes token and kind before building the
 * immutable result. Rule violations throw IllegalArgumentException with a German message.
 * Malformed link syntax throws from the URI constructor instead.
 */
package de.tornera.mobile.v4;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Zerlegt Stempel-Links oder rohe 64-stellige Hex-Tokens in Token, Art und Firma.
 */
public final class CheckinLink {
    public final String token;
    public final String kind;
    public final String company;

    private CheckinLink(String token, String kind, String company) {
        this.token = token;
        this.kind = kind;
        this.company = company;
    }

    public static CheckinLink parse(String rawValue, String fieldKind) throws Exception {
        String input = rawValue == null ? "" : rawValue.trim();
        String kind = fieldKind == null ? "qr" : fieldKind;
        String company = "";

        if (!input.matches("(?i)[a-f0-9]{64}")) {
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean customScheme = "zeitkommando".equalsIgnoreCase(scheme);
            boolean certifiedHttp = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
            if (!customScheme && !certifiedHttp) throw new IllegalArgumentException("Der Stempel-Link ist ungültig.");
            // The "checkin" host is accepted only together with the custom scheme; http and https
            // links must name one of the two fixed hosts.
            if (host == null || !("timeclock.example".equalsIgnoreCase(host)
                    || "www.timeclock.example".equalsIgnoreCase(host)
                    || (customScheme && "checkin".equalsIgnoreCase(host)))) {
                throw new IllegalArgumentException("Dieser Stempelpunkt gehört nicht zu Zeitkommando.");
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    // putIfAbsent keeps the first value of a repeated parameter. A parameter
                    // without "=" maps to an empty string.
                    query.putIfAbsent(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
            // "point" takes precedence over "token". If neither is present, the input becomes
            // empty and fails the hex check below.
            input = query.getOrDefault("point", query.getOrDefault("token", ""));
            kind = query.getOrDefault("kind", kind);
            company = query.getOrDefault("company", "").trim();
        }
        if (!input.matches("(?i)[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Der Stempel-Link enthält keinen gültigen Token.");
        }
        String normalizedKind = kind.toLowerCase(Locale.ROOT);
        // Any kind other than qr or nfc falls back to "qr" instead of being rejected.
        if (!"qr".equals(normalizedKind) && !"nfc".equals(normalizedKind)) normalizedKind = "qr";
        return new CheckinLink(input.toLowerCase(Locale.ROOT), normalizedKind, company);
    }
}
