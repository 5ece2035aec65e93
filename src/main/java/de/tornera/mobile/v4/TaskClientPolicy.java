/*
 * Client-side task helpers: German labels for status and filter codes, extraction of a task id
 * from a notice type, a session-match check, and validation of a status change that returns an
 * error message, or null when the change is allowed.
 */
package de.tornera.mobile.v4;

import java.util.Objects;

public final class TaskClientPolicy {
    private TaskClientPolicy() {
    }

    public static String label(String code) {
        switch (code == null ? "" : code) {
            case "open": return "Offen";
            case "in_progress": return "In Bearbeitung";
            case "done": return "Erledigt";
            case "cancelled": return "Abgebrochen";
            case "active": return "Offene Aufgaben";
            case "all": return "Alle Aufgaben";
            // Unknown codes are returned unchanged, and null becomes "".
            default: return code == null ? "" : code;
        }
    }

    public static long noticeTask(String type, long task) {
        // Only the two task notice types carry a task id; any other type, or an id of zero or
        // less, yields 0.
        return ("task_assigned".equals(type) || "task_due".equals(type)) && task > 0 ? task : 0;
    }

    public static boolean sameSession(String tokenHash, String secret, String userFingerprint, String currentTokenHash,
                                      String currentSecret, String currentUserFingerprint) {
        // The stored token hash and secret must be non-empty and equal the current ones; the
        // fingerprints also match when both are null.
        return tokenHash != null && !tokenHash.isEmpty()
            && secret != null && !secret.isEmpty()
            && tokenHash.equals(currentTokenHash) && secret.equals(currentSecret)
            && Objects.equals(userFingerprint, currentUserFingerprint);
    }

    public static String validateStatus(String oldStatus, String newStatus, boolean canChange, boolean canManage, String note) {
        if (!canChange) return "Für diese Änderung fehlt die Berechtigung.";
        if (!"open".equals(newStatus) && !"in_progress".equals(newStatus) && !"done".equals(newStatus)
            && !"cancelled".equals(newStatus)) return "Ungültiger Aufgabenstatus.";
        // Moving into or out of "cancelled" needs canManage, so reopening a cancelled task
        // requires it too.
        if (("cancelled".equals(newStatus) || "cancelled".equals(oldStatus)) && !canManage) {
            return "Diese Aufgabe kann nur durch die zuständige Verwaltung abgebrochen oder wieder geöffnet werden.";
        }
        String value = note == null ? "" : note.trim();
        // Length counts code points, so a character outside the Basic Multilingual Plane counts
        // once, not twice.
        int noteLength = value.codePointCount(0, value.length());
        if (noteLength > 1000) return "Der Aufgabenvermerk darf höchstens 1000 Zeichen enthalten.";
        // newStatus is non-null here because it passed the allowed-values check. Leaving done or
        // cancelled for another status needs a trimmed note of at least 10 code points; keeping
        // the same status skips this.
        if (!newStatus.equals(oldStatus) && ("done".equals(oldStatus) || "cancelled".equals(oldStatus)) && noteLength < 10) {
            return "Bitte die Wiederöffnung mit mindestens 10 Zeichen begründen.";
        }
        return null;
    }
}
