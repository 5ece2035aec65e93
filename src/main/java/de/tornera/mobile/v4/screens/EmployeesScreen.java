/*
 * Loads the employee list from the API and renders one contact card per employee, sorted by last
 * name and then first name. build appends a loading placeholder and issues the GET; the callback
 * moves to the UI thread and replaces the placeholder with either an error view or the output of
 * render. render collects the rows, sorts them, and reads the stored session once for the avatar
 * credentials. It then builds each card, adding fields and a call button only for values that are
 * present.
 */
package de.tornera.mobile.v4.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.AvatarView;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployeesScreen extends BaseScreen {
    @Override public String key() { return "employees"; }
    @Override public View build(AppActivity activity) {
        page(activity, "Mitarbeiter", "Kontaktdaten und Zuständigkeiten der aktiven Mitarbeiter.");
        LinearLayout loading = loading("Mitarbeiter werden geladen …");
        this.activity.api().get("employees/list", result -> this.activity.runOnUiThread(() -> {
            // On failure the error view replaces the placeholder and render is never called.
            if (!result.ok) { replace(loading, UiKit.error(this.activity, result.message)); return; }
            replace(loading, render(result.data));
        }));
        return page;
    }

    private View render(JSONObject data) {
        JSONArray employees = data.optJSONArray("employees");
        // The array may come under employees or items; if neither exists, rows stays empty and the
        // empty-state card is shown.
        if (employees == null) employees = data.optJSONArray("items");
        List<JSONObject> rows = new ArrayList<>();
        if (employees != null) for (int index = 0; index < employees.length(); index++) {
            JSONObject row = employees.optJSONObject(index); if (row != null) rows.add(row);
        }
        // Comparison is case-insensitive on last_name, with first_name breaking ties, so "müller,
        // Anna" sorts before "Müller, Bernd".
        Collections.sort(rows, (left, right) -> {
            int byLast = UiKit.value(left, "last_name").compareToIgnoreCase(UiKit.value(right, "last_name"));
            return byLast != 0 ? byLast : UiKit.value(left, "first_name").compareToIgnoreCase(UiKit.value(right, "first_name"));
        });
        LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL);
        out.addView(UiKit.section(activity, "VERWALTUNG"));
        out.addView(UiKit.gap(activity, 5));
        // The count reflects rows after non-object elements were dropped, and this header is shown
        // even when the list is empty.
        out.addView(UiKit.muted(activity, rows.size() + " aktive Mitarbeiter · sortiert nach Nachname"));
        out.addView(UiKit.gap(activity, 10));
        if (rows.isEmpty()) { LinearLayout card = UiKit.card(activity); card.addView(UiKit.body(activity, "Keine Mitarbeiter verfügbar.")); out.addView(card); return out; }
        SessionStore.Session session = activity.session().load();
        // Without a stored session the company code comes from app state and the access token is
        // empty.
        String company = session == null ? activity.state().companyCode() : session.company;
        String accessToken = session == null ? "" : session.access;
        for (int index = 0; index < rows.size(); index++) {
            JSONObject employee = rows.get(index);
            String name = fullName(employee);
            String roleLabel = roleLabel(UiKit.value(employee, "role"));
            int employeeId = employee.optInt("id");
            String phone = UiKit.value(employee, "phone");
            String email = UiKit.value(employee, "email");
            String location = UiKit.value(employee, "work_location");
            String personnel = UiKit.value(employee, "personnel_number");
            LinearLayout card = UiKit.card(activity);
            LinearLayout header = UiKit.row(activity);
            // The employee id is passed to AvatarView only when profile_image is non-empty;
            // otherwise 0 is passed.
            boolean withProfileImage = !UiKit.value(employee, "profile_image").isEmpty();
            header.addView(AvatarView.create(activity, name, company, accessToken, withProfileImage ? employeeId : 0), new LinearLayout.LayoutParams(UiKit.dp(activity, 54), UiKit.dp(activity, 54)));
            LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); textLayout.leftMargin = UiKit.dp(activity, 12);
            text.addView(UiKit.h3(activity, name)); text.addView(UiKit.gap(activity, 3));
            LinearLayout roleLine = UiKit.row(activity); roleLine.addView(UiKit.muted(activity, roleLabel));
            if (UiKit.bool(employee, "is_shift_leader")) { roleLine.addView(UiKit.gap(activity, 6)); roleLine.addView(UiKit.pill(activity, "Einsatzleitung", UiKit.BLUE_SOFT, UiKit.BLUE)); }
            text.addView(roleLine);
            header.addView(text, textLayout); card.addView(header);
            if (!personnel.isEmpty()) { card.addView(UiKit.gap(activity, 10)); UiKit.addField(card, activity, "Personalnummer", personnel); }
            if (!location.isEmpty()) UiKit.addField(card, activity, "Arbeitsort", location);
            if (!email.isEmpty()) UiKit.addField(card, activity, "E-Mail", email);
            // The phone line with its call button is added only when a number is present.
            if (!phone.isEmpty()) {
                card.addView(UiKit.gap(activity, 2));
                LinearLayout line = UiKit.row(activity); line.addView(UiKit.body(activity, phone), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button call = UiKit.secondary(activity, "Anrufen");
                call.setOnClickListener(button -> dial(phone));
                line.addView(call, new LinearLayout.LayoutParams(UiKit.dp(activity, 105), UiKit.dp(activity, 42)));
                card.addView(line);
            }
            out.addView(card);
            // Gaps go only between cards, not after the last one.
            if (index < rows.size() - 1) out.addView(UiKit.gap(activity, 9));
        }
        return out;
    }

    private void dial(String phone) {
        // ACTION_DIAL only prefills the dialer without placing the call; Uri.encode escapes
        // characters such as spaces or '#' that would otherwise break the tel: URI, and any
        // failure to start an activity ends in a toast.
        try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)))); }
        catch (Exception exception) { UiKit.toast(activity, "Telefonanwendung konnte nicht geöffnet werden."); }
    }
    private String roleLabel(String role) {
        // Any role not listed, including an empty one, is labelled "Mitarbeiter".
        switch (role) { case "admin": return "Administration"; case "manager": return "Leitung"; case "accountant": return "Buchhaltung"; case "shift_leader": return "Einsatzleitung"; case "area_leader": return "Bereichsleitung"; default: return "Mitarbeiter"; }
    }
}
