/*
 * Base class for screens that build their content into one vertical page. page stores the activity
 * and creates the page layout. loading, confirm and errorToast read those fields, so page must be
 * called before them. There are also static JSON and name helpers that fall back to German default
 * texts.
 */
package de.tornera.mobile.v4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

public abstract class BaseScreen extends Screen {
    protected AppActivity a;
    protected LinearLayout page;

    protected void page(AppActivity activity, String title, String subtitle) {
        this.a = activity;
        this.page = UiKit.page(activity, title, subtitle);
    }

    /**
     * Appends a progress card to the end of the page and returns it, so a caller can later pass it
     * to replace once the data has arrived.
     */
    protected LinearLayout loading(String message) {
        LinearLayout card = UiKit.card(a);
        card.addView(UiKit.progress(a, message));
        page.addView(card);
        return card;
    }

    /**
     * Inserts the replacement at the old view's index so the page order stays the same. If the old
     * view is no longer attached, nothing happens.
     */
    protected void replace(View old, View replacement) {
        ViewGroup parent = (ViewGroup) old.getParent();
        if (parent == null) return;
        int index = parent.indexOfChild(old);
        parent.removeViewAt(index);
        parent.addView(replacement, index);
    }

    protected void confirm(String title, String message, Runnable action) {
        UiKit.confirm(a, title, message, action);
    }

    /**
     * Swallows the checked exception from JSONObject.put, which it throws for example for a NaN
     * number, so callers can build objects inline.
     */
    protected static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins first and last name and trims the result, so {"first_name":"Anna","last_name":""}
     * gives "Anna". If both are empty, it tries the alternative name keys and finally returns
     * "Mitarbeiter".
     */
    protected static String fullName(JSONObject employee) {
        if (employee == null) return "Mitarbeiter";
        String name = (UiKit.value(employee, "first_name") + " " + UiKit.value(employee, "last_name")).trim();
        if (name.isEmpty()) name = UiKit.first(employee, "name", "display_name", "employee_name");
        return name.isEmpty() ? "Mitarbeiter" : name;
    }

    protected JSONObject jsonWith(String key, Object value) {
        JSONObject object = new JSONObject();
        put(object, key, value);
        return object;
    }

    protected void errorToast(String message) {
        UiKit.toast(a, UiKit.blank(message) ? "Vorgang fehlgeschlagen." : message);
    }
}
