/*
 * Warms the offline read cache while online. It requests each area the current state explicitly
 * allows, plus the user's own time-account statement when a query for it exists. The session
 * generation is read once and passed with every request, and the replies are discarded here.
 */
package de.tornera.mobile.v4;

import org.json.JSONObject;

final class OfflinePreparation {
    static void prepare(AppActivity activity) {
        if (activity.state().offline) return;
        long generation = activity.session().generation();
        if (activity.state().explicitlyAllowed("dashboard")) activity.api().getForSession(generation, "dashboard", null, ignored -> {});
        if (activity.state().explicitlyAllowed("shifts")) {
            JSONObject query = new JSONObject();
            // put cannot fail for these literal values; the try only satisfies the checked
            // exception.
            try { query.put("scope", "assigned"); } catch (Exception ignored) {}
            activity.api().getForSession(generation, "shifts/list", query, ignored -> {});
        }
        if (activity.state().explicitlyAllowed("handovers")) activity.api().getForSession(generation, "handovers/options", null, ignored -> {});
        if (activity.state().explicitlyAllowed("work_records")) activity.api().getForSession(generation, "work-record/options", null, ignored -> {});
        JSONObject query = activity.state().ownTimeAccountQuery();
        if (query != null) activity.api().getForSession(generation, "time-account/statement", query, ignored -> {});
    }

    private OfflinePreparation() {}
}
