/*
 * Pure checks for the planning view: a role allowlist that also requires leading a shift unit, and
 * two id checks that require a positive user id equal to the session user.
 */
package de.tornera.mobile.v4;

public final class PlanningViewPolicy {
    private PlanningViewPolicy() {}

    public static boolean allowed(String role, boolean leadsShiftUnit) {
        return leadsShiftUnit
                && ("shift_leader".equals(role)
                || "area_leader".equals(role)
                || "manager".equals(role)
                || "admin".equals(role));
    }

    /**
     * A scopeId of 0 accepts any positive owner; otherwise scope and owner must be equal.
     */
    public static boolean actor(long userId, long sessionUserId, long scopeId, long ownerId) {
        return userId > 0
                && userId == sessionUserId
                && ownerId > 0
                && (scopeId == 0 || scopeId == ownerId);
    }

    /**
     * Unlike actor, there is no wildcard: a zero selection is rejected.
     */
    public static boolean selection(long userId, long sessionUserId, long selectedId, long ownerId) {
        return userId > 0 && userId == sessionUserId && selectedId > 0 && selectedId == ownerId;
    }
}
