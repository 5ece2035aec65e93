/*
 * Holds mutable in-memory session state: the bootstrap JSON payload and the current UI selections
 * and filters. Its accessors read user, company and role from bootstrap with fallbacks, so callers
 * get an empty object or a default string rather than null. Permission checks look first in a
 * capabilities map, then a permissions map, then a permissions array. can treats a payload with no
 * such data as allowed, while explicitlyAllowed treats it as denied. updateTabletMode recomputes
 * tabletModeActive from a device payload.
 */
package de.tornera.mobile.v4;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppState {
    /**
     * Starts as an empty object so every accessor works before a bootstrap has been loaded.
     */
    public JSONObject bootstrap = new JSONObject();
    public boolean offline;
    public long offlineSavedAt;
    public String tasksFilter = "active";
    public long selectedTaskId;
    public int selectedShiftId;
    public boolean patrolAssigned;
    public int patrolAssignmentShiftId;
    public int selectedWorkRecordId;
    public int selectedWorkRecordShiftId;
    public int selectedMessageThreadId;
    public int selectedMaterialRequestId;
    public int selectedMaterialReceiptId;
    public long availabilityActorId;
    public long selectedAvailabilityUserId;
    public String availabilityFrom = "", availabilityThrough = "", availabilityCompany = "";
    public String deferredScreen = "";
    public boolean tabletModeActive = false;

    /**
     * The user object is taken from "user", then "employee", then "profile"; if none exists, an
     * empty object is returned.
     */
    public JSONObject user() {
        JSONObject user = bootstrap.optJSONObject("user");
        if (user == null) user = bootstrap.optJSONObject("employee");
        if (user == null) user = bootstrap.optJSONObject("profile");
        return user == null ? new JSONObject() : user;
    }

    public JSONObject company() {
        JSONObject company = bootstrap.optJSONObject("company");
        return company == null ? new JSONObject() : company;
    }

    /**
     * Falls back to a top-level "company_code" only when the company object gives an empty code.
     */
    public String companyCode() {
        String code = UiKit.value(company(), "code");
        return code.isEmpty() ? UiKit.value(bootstrap, "company_code") : code;
    }

    /**
     * A role from the user object wins over a top-level role; with neither, the role is
     * "employee".
     */
    public String role() {
        String role = UiKit.value(user(), "role");
        if (role.isEmpty()) role = UiKit.value(bootstrap, "role");
        return role.isEmpty() ? "employee" : role;
    }

    /**
     * Unlisted roles, including "employee", rank 10, so for example "manager" (80) outranks
     * "shift_leader" (60).
     */
    public int roleRank() {
        String role = role();
        if ("platform_operator".equals(role)) return 100;
        if ("admin".equals(role)) return 90;
        if ("manager".equals(role)) return 80;
        if ("area_leader".equals(role)) return 70;
        if ("shift_leader".equals(role)) return 60;
        if ("accountant".equals(role)) return 50;
        return 10;
    }

    /**
     * A null or empty key is allowed. A flag found in capabilities decides before one in
     * permissions, and each flag may be stored under the dotted key or its underscore form. Only
     * when neither map knows the key is a permissions array searched. If "permissions" is missing
     * or is an object, the result is true.
     */
    public boolean can(String key) {
        if (key == null || key.isEmpty()) return true;
        JSONObject capabilities = bootstrap.optJSONObject("capabilities");
        Boolean known = readFlag(capabilities, key);
        if (known != null) return known;
        JSONObject permissions = bootstrap.optJSONObject("permissions");
        known = readFlag(permissions, key);
        if (known != null) return known;
        JSONArray permissionList = bootstrap.optJSONArray("permissions");
        if (permissionList == null) return true;
        for (int i = 0; i < permissionList.length(); i++) {
            if (key.equals(permissionList.optString(i))) return true;
        }
        return false;
    }

    /** Like {@link #can(String)}, but does not treat a payload without explicit
     * authorisation lists as permission. */
    public boolean explicitlyAllowed(String key) {
        if (key == null || key.isEmpty()) return false;
        JSONObject capabilities = bootstrap.optJSONObject("capabilities");
        Boolean known = readFlag(capabilities, key);
        if (known != null) return known;
        JSONObject permissions = bootstrap.optJSONObject("permissions");
        known = readFlag(permissions, key);
        if (known != null) return known;
        JSONArray permissionList = bootstrap.optJSONArray("permissions");
        if (permissionList == null) return false;
        for (int i = 0; i < permissionList.length(); i++) {
            if (key.equals(permissionList.optString(i))) return true;
        }
        return false;
    }

    /**
     * An empty key list counts as allowed; otherwise a single key passing can is enough.
     */
    public boolean canAny(String... keys) {
        if (keys == null || keys.length == 0) return true;
        for (String key : keys) if (can(key)) return true;
        return false;
    }

    /**
     * A query is built only with explicit timesheet permission and an available own account. Its
     * user_id must be positive, fit in an int and equal the current user's id, and its month must
     * pass TimeAccountPolicy.month.
     */
    public JSONObject ownTimeAccountQuery() {
        JSONObject own = bootstrap.optJSONObject("own_time_account");
        if (!explicitlyAllowed("timesheet") || own == null || !own.optBoolean("available")
            || own.optLong("user_id") <= 0 || own.optLong("user_id") > Integer.MAX_VALUE
            || own.optLong("user_id") != user().optLong("id")
            || !TimeAccountPolicy.month(own.optString("month"))) return null;
        JSONObject query = new JSONObject();
        try {
            query.put("user_id", own.getLong("user_id"));
            query.put("month", own.getString("month"));
            return query;
        } catch (Exception parsing) {
            return null;
        }
    }

    /** True when the bootstrap has no feature list or the list contains the
     * requested feature. */
    public boolean platformFeature(String feature) {
        // A null or blank feature name always counts as available.
        if (feature == null || feature.trim().isEmpty()) return true;
        JSONArray features = bootstrap.optJSONArray("features");
        if (features == null) return true;
        for (int i = 0; i < features.length(); i++)
            if (feature.equals(features.optString(i))) return true;
        return false;
    }

    /**
     * An explicit "running" key decides first; otherwise mode "setup" clears the flag and "tablet"
     * sets it, compared case-insensitively. Only then is the nested "device" metadata inspected,
     * and a null device ends up false.
     */
    public boolean updateTabletMode(JSONObject device) {
        JSONObject metadata = device == null ? null : device.optJSONObject("device");
        if (device != null && device.has("running")) tabletModeActive = UiKit.bool(device, "running", false);
        else if (device != null && "setup".equalsIgnoreCase(device.optString("mode", ""))) tabletModeActive = false;
        else if (device != null && "tablet".equalsIgnoreCase(device.optString("mode", ""))) tabletModeActive = true;
        else tabletModeActive = isTabletRunning(metadata);
        return tabletModeActive;
    }

    private static boolean isTabletRunning(JSONObject device) {
        if (device == null) return false;
        // Any lock or running flag, or any non-blank lock timestamp, counts as a running tablet.
        if (UiKit.bool(device, "kiosk_locked") || UiKit.bool(device, "tablet_locked") || UiKit.bool(device, "running")) return true;
        return nonBlank(device.optString("kiosk_locked_at")) || nonBlank(device.optString("locked_at")) || nonBlank(device.optString("tablet_locked_at"));
    }

    private static boolean nonBlank(String value) {
        // The text "null", in any case, is treated as blank just like whitespace.
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * Returns null when the map is missing or holds neither form of the key, letting the caller
     * move on to its next source. "a.b" is also tried as "a_b", and a present value is read with
     * default false.
     */
    private static Boolean readFlag(JSONObject map, String key) {
        if (map == null) return null;
        if (map.has(key)) return UiKit.bool(map, key, false);
        String compatible = key.replace('.', '_');
        if (map.has(compatible)) return UiKit.bool(map, compatible, false);
        return null;
    }
}
