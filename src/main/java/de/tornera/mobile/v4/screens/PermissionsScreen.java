/*
 * Loads the editable roles and the permission catalog from "permissions/roles", then shows a role
 * picker. Picking a role redraws an editor with one checkbox per catalog entry, grouped under
 * section headers. Saving posts the role's time-entry visibility and its checked keys to
 * "permissions/save", then refreshes the router. The fields roles, catalog and selected are
 * shared: build fills the two arrays, the spinner listener sets selected, and renderRole reads all
 * three. renderEditor must run only after the arrays are assigned, because it reads roles
 * directly.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PermissionsScreen extends BaseScreen {
    /**
     * Replaced by the response arrays in build. It falls back to an empty array, never null, so
     * the later length() calls always have an object.
     */
    private JSONArray roles = new JSONArray();
    private JSONArray catalog = new JSONArray();
    /**
     * Index into roles for the spinner's current choice. It is 0 until the listener fires, which
     * matches the spinner's first item.
     */
    private int selected = 0;

    @Override
    public String key() {
        return "permissions";
    }

    @Override
    public View build(AppActivity activity) {
        page(activity, "Berechtigungen", "Jeden Menü- und Untermenüpunkt rollenbezogen einzeln freigeben.");
        LinearLayout result = loading("Berechtigungen werden geladen …");

        // The response callback may arrive off the UI thread, so all view changes are posted
        // through runOnUiThread.
        activity.api().get("permissions/roles", response -> activity.runOnUiThread(() -> {
            if (!response.ok) {
                replace(result, UiKit.error(activity, response.message));
                return;
            }

            roles = response.data.optJSONArray("roles");
            if (roles == null) {
                roles = new JSONArray();
            }

            catalog = response.data.optJSONArray("catalog");
            if (catalog == null) {
                catalog = new JSONArray();
            }

            // A missing "rule" becomes an empty string, and renderEditor then shows no info card.
            replace(result, renderEditor(response.data.optString("rule", "")));
        }));

        return page;
    }

    private View renderEditor(String rule) {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);

        if (!rule.isEmpty()) {
            LinearLayout info = UiKit.accentCard(activity);
            info.addView(UiKit.body(activity, rule));
            result.addView(info);
            result.addView(UiKit.gap(activity, 10));
        }

        // With no roles, neither the spinner nor the role container is built, so renderRole is
        // never called.
        if (roles.length() == 0) {
            result.addView(UiKit.error(activity, "Keine bearbeitbaren Rollen verfügbar."));
            return result;
        }

        List<String> labels = new ArrayList<>();
        for (int index = 0; index < roles.length(); index++) {
            JSONObject role = roles.optJSONObject(index);
            // Label fallback order is "label", then "role", then "Rolle". For example,
            // {"role":"lead"} shows "lead" and a null entry shows "Rolle".
            labels.add(role == null ? "Rolle" : role.optString("label", role.optString("role", "Rolle")));
        }

        Spinner roleSelector = new Spinner(activity);
        roleSelector.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                labels
        ));
        result.addView(UiKit.section(activity, "ROLLE"));
        result.addView(roleSelector, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 52)));
        result.addView(UiKit.gap(activity, 10));

        LinearLayout roleContainer = new LinearLayout(activity);
        roleContainer.setOrientation(LinearLayout.VERTICAL);
        result.addView(roleContainer);

        // One drawing action serves both the initial render and every later selection; each
        // redraws the same container.
        Runnable draw = () -> renderRole(roleContainer);

        roleSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                draw.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Draws the first role at once. If the spinner later reports position 0 again, renderRole
        // clears first, so the second draw replaces the views rather than duplicating them.
        draw.run();
        return result;
    }

    private void renderRole(LinearLayout result) {
        // Clearing first is what lets a role switch replace the previous role's checkboxes.
        result.removeAllViews();
        JSONObject role = roles.optJSONObject(selected);
        if (role == null) {
            return;
        }

        // For fixed roles the key checkboxes are disabled and no keys are sent, but the visibility
        // checkbox stays editable.
        boolean fixed = UiKit.bool(role, "fixed_full_access", false);

        CheckBox seeAll = new CheckBox(activity);
        seeAll.setText("Alle Stundenzettel / Stempelzeiten dieser Rolle einsehen");
        // Any value other than "all", including a missing field (defaulting to "own"), leaves the
        // box unchecked.
        seeAll.setChecked("all".equals(role.optString("time_entry_visibility", "own")));
        result.addView(seeAll);
        result.addView(UiKit.gap(activity, 8));

        if (fixed) {
            LinearLayout info = UiKit.accentCard(activity);
            info.addView(UiKit.body(
                    activity,
                    "Administratoren behalten Vollzugriff auf alle Menübereiche. "
                            + "Die Sichtbarkeit der Stempelzeiten bleibt separat einstellbar."
            ));
            result.addView(info);
            result.addView(UiKit.gap(activity, 9));
        }

        JSONArray allowed = role.optJSONArray("permission_keys");
        Map<String, CheckBox> checks = new LinkedHashMap<>();
        String currentGroup = "";

        // Catalog order drives the layout. A header is emitted only when the group differs from
        // the previous item's group, so groups A, B, A produce three headers.
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            if (item == null) {
                continue;
            }

            String group = item.optString("group", "Sonstiges");
            String key = item.optString("key", "");
            // Entries without a key are skipped, because the key identifies the checkbox in checks
            // and in the saved payload.
            if (key.isEmpty()) {
                continue;
            }

            // Section header whenever the catalog switches to a new group
            if (!group.equals(currentGroup)) {
                result.addView(UiKit.section(activity, group.toUpperCase()));
                result.addView(UiKit.gap(activity, 4));
                currentGroup = group;
            }

            CheckBox check = new CheckBox(activity);
            check.setText(item.optString("label", key));
            // allowed may be null when the role has no "permission_keys"; contains then reports
            // false.
            check.setChecked(contains(allowed, key));
            check.setEnabled(!fixed);
            // LinkedHashMap keeps catalog order for the payload. A duplicate key replaces the
            // earlier checkbox here, so only the last one's state is saved.
            checks.put(key, check);
            result.addView(check);
        }

        result.addView(UiKit.gap(activity, 10));
        Button save = UiKit.primary(activity, "Berechtigungen speichern");
        result.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        // role, seeAll and checks are captured from this render. Switching roles builds a new button
        // with its own captures.
        save.setOnClickListener(view -> {
            JSONObject params = new JSONObject();
            put(params, "role", role.optString("role", ""));
            put(params, "time_entry_visibility", seeAll.isChecked() ? "all" : "own");

            // Roles with fixed full access send no individual keys
            JSONArray keys = new JSONArray();
            if (!fixed) {
                for (Map.Entry<String, CheckBox> entry : checks.entrySet()) {
                    if (entry.getValue().isChecked()) {
                        keys.put(entry.getKey());
                    }
                }
            }

            put(params, "permission_keys", keys);
            // Disabled while the request runs; the callback re-enables it on success and on
            // failure.
            save.setEnabled(false);

            activity.api().post("permissions/save", params, response -> activity.runOnUiThread(() -> {
                save.setEnabled(true);
                if (!response.ok) {
                    errorToast(response.message);
                    return;
                }

                UiKit.toast(activity, "Berechtigungen gespeichert.");
                activity.router().refresh();
            }));
        });
    }

    /**
     * Compares using optString, so non-string entries are matched by their string form.
     */
    private boolean contains(JSONArray values, String key) {
        if (values == null) {
            return false;
        }
        for (int index = 0; index < values.length(); index++) {
            if (key.equals(values.optString(index))) {
                return true;
            }
        }
        return false;
    }
}
