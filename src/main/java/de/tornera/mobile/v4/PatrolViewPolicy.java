/*
 * Static checks shared by the patrol screens: role gating, a whitelist of routes, eligibility for
 * each decision kind, error text by HTTP status, strict parsing of QR/NFC check-in codes, actor
 * matching and classification of uncertain outcomes.
 */
package de.tornera.mobile.v4;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PatrolViewPolicy {
    private PatrolViewPolicy() { }

    /**
     * Requires a company account plus one of five listed roles; a null role fails.
     */
    public static boolean allowed(String role, boolean companyAccount) {
        return companyAccount && ("employee".equals(role) || "shift_leader".equals(role)
                || "area_leader".equals(role) || "manager".equals(role) || "admin".equals(role));
    }

    /**
     * A lead must be an allowed, authoritative performer whose role is not employee.
     */
    public static boolean lead(String role, boolean companyAccount, boolean authoritativePerformer) {
        return allowed(role, companyAccount) && authoritativePerformer && !"employee".equals(role);
    }

    /**
     * Whitelists three write paths and three read paths; any other path, or a read path used for a
     * write, is refused.
     */
    public static boolean route(boolean write, String path) {
        return write ? "patrol/scan".equals(path) || "patrol/decide".equals(path) || "patrol/create".equals(path)
                : "patrol/windows".equals(path) || "patrol/history".equals(path) || "patrol/options".equals(path);
    }

    /**
     * A cancellation needs a scheduled window. An evaluation needs a missed window and a non-lead.
     * An acknowledgement needs a lead who is not the actor, on a window that is not cancelled.
     */
    public static boolean decision(String kind, String status, boolean lead, boolean actor) {
        return "cancelled".equals(kind) ? "scheduled".equals(status)
                : "evaluate".equals(kind) ? "missed".equals(status) && !lead
                : "acknowledged".equals(kind) && lead && !actor && !"cancelled".equals(status);
    }

    /**
     * For example, 404 gives the rejected text, while 0 or 503 fall through to the
     * unclear-transfer text.
     */
    public static String error(int status) {
        return status == 401 ? "Die Sitzung ist abgelaufen oder wurde geändert. Bitte erneut anmelden und die Rundgänge öffnen."
                : status == 403 ? "Für diese Rundgangsaktion fehlt die aktuelle Berechtigung."
                : status >= 400 && status < 500 ? "Die Rundgangsaktion wurde abgelehnt. Bitte Zuordnung, Kontrollpunkt und aktuellen Status prüfen."
                : "Die Übertragung ist unklar. Bitte dieselbe Anfrage wiederholen oder die Nachweise neu laden.";
    }

    private static boolean canonical(String host) {
        return "patrol.example".equalsIgnoreCase(host)
                || "www.patrol.example".equalsIgnoreCase(host);
    }

    private static int port(URI value) {
        return value.getPort() < 0 ? 443 : value.getPort();
    }

    // Accepts either a bare 64-digit hex token or a check-in URL on the configured server and returns the token.
    public static String normalizeToken(String raw, String kind, String baseUrl, String companySlug) {
        // Every failure, including a null kind or baseUrl, becomes the same user-facing message.
        try {
            if (!"qr".equals(kind) && !"nfc".equals(kind)) throw new IllegalArgumentException();
            String value = raw == null ? "" : raw.trim();
            if (value.length() > 2048) throw new IllegalArgumentException();
            if (value.matches("(?i)[a-f0-9]{64}")) return value.toLowerCase(Locale.ROOT);
            URI server = new URI(baseUrl.replaceAll("/+$", "") + "/");
            URI read = new URI(value);
            boolean exact = server.getHost() != null && server.getHost().equalsIgnoreCase(read.getHost());
            // The hosts must match exactly, or both must be canonical patrol hosts. Credentials in
            // the URL and fragments are refused.
            if (!"https".equals(server.getScheme()) || !"https".equals(read.getScheme())
                    || (!exact && (!canonical(server.getHost()) || !canonical(read.getHost())))
                    || port(server) != port(read) || read.getUserInfo() != null || read.getFragment() != null
                    || !(server.getPath() + "index.php").equals(read.getRawPath())) {
                throw new IllegalArgumentException();
            }
            Map<String, String> query = new HashMap<>();
            String text = read.getRawQuery();
            if (text != null) for (String item : text.split("&")) {
                String[] pair = item.split("=", 2);
                // A repeated key, such as two point parameters, fails instead of letting one value
                // silently win.
                if (query.putIfAbsent(URLDecoder.decode(pair[0], "UTF-8"),
                        pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "") != null) {
                    throw new IllegalArgumentException();
                }
            }
            String token = query.getOrDefault("point", "");
            // The company parameter is optional, but when present it must match the slug ignoring
            // case.
            if (!"point_checkin".equals(query.get("view")) || !kind.equals(query.get("kind"))
                    || query.containsKey("company") && !companySlug.equalsIgnoreCase(query.get("company"))
                    || !token.matches("(?i)[a-f0-9]{64}")) throw new IllegalArgumentException();
            return token.toLowerCase(Locale.ROOT);
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Der Code passt nicht zu diesem Kontrollpunkttyp oder Server.");
        }
    }

    /**
     * selected must be positive and equal the server's value. A session id of 0 skips the session
     * comparison; otherwise it must equal the positive authenticated id.
     */
    public static boolean actor(long selected, long server, long session, long authenticated) {
        return selected > 0 && selected == server && authenticated > 0 && (session == 0 || session == authenticated);
    }

    /**
     * Status 0 marks an unconfirmed outcome, so it is grouped with 5xx as worth retrying.
     */
    public static boolean uncertain(int status) {
        return status == 0 || status >= 500;
    }
}
