/*
 * Shows server-supplied working-time hints as a modal dialog on top of a screen. attach adds an
 * empty anchor view to the given root and binds a Controller to it. On window attach, the
 * controller listens for focus changes and posts present(). In live mode it also polls
 * "clock/state" every 60 seconds to replace its hints. present() shows only unseen hints, claimed
 * through WorkingTimeHintStore, and only while the controller is still current. The static ACTIVE
 * map allows one hint dialog per activity across all controllers. Detaching stops polling, drops
 * the focus listener and dismisses any open dialog.
 */
package de.tornera.mobile.v4;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkingTimeHints {
    /**
     * Weak keys mean an activity that is otherwise unreachable does not stay referenced here.
     */
    private static final WeakHashMap<AppActivity, AlertDialog> ACTIVE = new WeakHashMap<>();

    private WorkingTimeHints() {}
    /**
     * Uses a fixed API base with the current company and user id; with no company or no positive
     * id the result is empty, which makes current() false.
     */
    static String scope(AppActivity activity) {
        return WorkingTimeHintStore.scope("https://backend.example/api/v1.php",
            activity.state().companyCode(), activity.state().user().optLong("id"));
    }

    /**
     * Preview mode: hints are passed in directly and no polling is scheduled.
     */
    public static void attachPreview(LinearLayout root, AppActivity activity, JSONArray hints) {
        attach(root, activity, hints, false);
    }

    public static void attach(LinearLayout root, AppActivity activity, JSONObject state) {
        // A state without the array yields null hints, which claim answers with an empty result,
        // so nothing is shown until a poll supplies some.
        attach(root, activity, state.optJSONArray("working_time_hints"), true);
    }

    private static void attach(LinearLayout root, AppActivity activity,
                               JSONArray source, boolean series) {
        LinearLayout anchor = new LinearLayout(activity);
        root.addView(anchor);
        Controller controller = new Controller(anchor, activity, source, series);
        anchor.addOnAttachStateChangeListener(controller);
        // If the root is already in a window the attach callback would not fire for the new
        // anchor, so it is started by hand; the attached flag stops a second start.
        if (anchor.isAttachedToWindow()) controller.onViewAttachedToWindow(anchor);
    }

    static final class Controller implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener, Runnable {
        final LinearLayout anchor;
        final AppActivity activity;
        /**
         * Captured once; current() compares it with the scope computed now, so after a user or
         * company switch this controller stops presenting and polling.
         */
        final String owner;
        final boolean live;
        JSONArray hints;
        AlertDialog dialog;
        boolean attached;

        Controller(LinearLayout anchor, AppActivity activity,
                   JSONArray hints, boolean live) {
            this.anchor = anchor;
            this.activity = activity;
            this.hints = hints;
            this.live = live;
            owner = scope(activity);
        }

        /**
         * True only while attached, not finishing or destroyed, and still owned by the same
         * non-empty scope.
         */
        boolean current() {
            return attached && anchor.isAttachedToWindow()
                && !activity.isFinishing() && !activity.isDestroyed()
                && !owner.isEmpty()
                && owner.equals(scope(activity));
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (attached) return; attached = true;
            anchor.getViewTreeObserver().addOnWindowFocusChangeListener(this);
            anchor.post(this::present);
            // The first refresh runs 60 seconds after attach.
            if (live) anchor.postDelayed(this, 60000);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Clearing attached first makes any already posted present() calls and late poll
            // responses fail current(); removeCallbacks only removes the poll runnable, not those
            // posted lambdas.
            attached = false; anchor.removeCallbacks(this);
            // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence
            // the check.
            if (anchor.getViewTreeObserver().isAlive()) {
                anchor.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            }
            // Dismissing fires the dismiss listener, which frees the ACTIVE slot and clears the
            // field.
            if (dialog != null) dialog.dismiss();
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            // Regaining focus, for example after another dialog closes, retries hints that could
            // not be shown while the window was unfocused.
            if (focused) anchor.post(this::present);
        }

        @Override
        public void run() {
            if (!current()) return;
            // The request is skipped while unfocused or hidden, but the next round is still
            // scheduled below.
            if (activity.hasWindowFocus() && anchor.getWindowVisibility() == View.VISIBLE) {
                activity.api().get("clock/state", result -> activity.runOnUiThread(() -> {
                    // Checked again because the answer may arrive after detach or after the
                    // signed-in user changed.
                    if (result.ok && current()) {
                        // A response without the array sets hints to null, which claim treats as
                        // empty.
                        hints = result.data.optJSONArray("working_time_hints");
                        present();
                    }
                }));
            }
            // Polling continues every 60 seconds until current() fails at the top of run() or the
            // anchor detaches; once run() returns early it never reschedules.
            anchor.postDelayed(this, 60000);
        }

        void present() {
            if (!current() || !activity.hasWindowFocus() || anchor.getWindowVisibility() != View.VISIBLE
                || ACTIVE.containsKey(activity)) return;
            // Hints are claimed and persisted before the dialog opens, so they count as shown even
            // if the dialog is closed at once.
            JSONArray fresh = new WorkingTimeHintStore(activity).claim(owner, hints);
            if (fresh.length() == 0) return;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            int pad = UiKit.dp(activity, 20);
            content.setPadding(pad, pad, pad, pad);
            for (int index = 0; index < fresh.length(); index++) {
                // claim only returns non-null objects, so hint is never null here.
                JSONObject hint = fresh.optJSONObject(index);
                String code = hint.optString("code");
                // Title by code prefix: "rest_end" gives Ruhezeit, "break_short" or exactly
                // "work_without_break" gives Pausenzeit, anything else such as "work_long" gives
                // Arbeitszeit.
                String title = code.startsWith("rest_") ? "Ruhezeit" :
                    (code.startsWith("break_") || "work_without_break".equals(code) ? "Pausenzeit" : "Arbeitszeit");
                content.addView(UiKit.h3(activity, title));
                content.addView(UiKit.body(activity, hint.optString("message")));
                content.addView(UiKit.gap(activity, 12));
            }
            content.addView(UiKit.muted(activity,
                "Speichern und Stempeln bleiben möglich. Derselbe Hinweis erscheint in dieser App nicht erneut. Das Schließen ändert keine Zeiten oder Pausen."));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            dialog = new AlertDialog.Builder(activity)
                .setTitle("Arbeitszeit-Hinweise").setView(scroll)
                .setPositiveButton("Verstanden · schließen", null)
                .setCancelable(true).create();
            // Clearing both the shared slot and the field lets the next present() open a new
            // dialog.
            dialog.setOnDismissListener(changed -> {
                ACTIVE.remove(activity); dialog = null;
            });
            ACTIVE.put(activity, dialog);
            dialog.show();
        }
    }
}
