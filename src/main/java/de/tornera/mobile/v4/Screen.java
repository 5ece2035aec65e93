package de.tornera.mobile.v4;

import android.view.View;

import org.json.JSONObject;

/** A page of the app. The Router sets activity before it calls build. */
public abstract class Screen {
    protected AppActivity activity;

    public abstract String key();

    public abstract View build(AppActivity activity);

    /** A new object holding just this pair; a failed put leaves it empty. */
    protected static JSONObject jsonWith(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
        return object;
    }
}
