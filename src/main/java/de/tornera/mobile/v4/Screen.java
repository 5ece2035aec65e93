package de.tornera.mobile.v4;

import android.view.View;

/** A page of the app. The Router sets activity before it calls build. */
public abstract class Screen {
    protected AppActivity activity;

    public abstract String key();

    public abstract View build(AppActivity activity);
}
