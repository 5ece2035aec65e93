/*
 * Shows the documentation state of the selected shift and lets the user capture, view, retake and
 * delete photos for each documentation point, then mark the documentation complete. build requests
 * the status from the API, unwraps it with documentationPayload, and hands it to render, which
 * builds a header card plus one itemCard per point. Button handlers either open the activity's
 * file picker or go through post, which adds the shift id, shows a toast and asks the router to
 * refresh. The shiftId captured in build is shared by every later callback.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftDocumentationScreen extends BaseScreen {
    /**
     * Set on each build from app state; all later requests and picker calls use this captured
     * value rather than reading the state again.
     */
    private int shiftId;

    @Override public String key() { return "shift-documentation"; }

    @Override public View build(AppActivity app) {
        shiftId = app.state().selectedShiftId;
        page(app, "Einsatzdokumentation", "Dokumentationspunkte fotografieren, prüfen und den Einsatz vollständig abschließen.");
        LinearLayout body = loading("Dokumentation wird geladen …");
        // A non-positive id means no shift is selected, so no request is sent and the loading
        // placeholder is replaced with an error.
        if (shiftId <= 0) { replace(body, UiKit.error(a, "Kein Einsatz ausgewählt.")); return page; }
        // The response is handled through runOnUiThread so that the view swap happens on the UI
        // thread.
        a.api().get("shift-documentation/status", jsonWith("shift_id", shiftId), response -> a.runOnUiThread(() -> replace(body, response.ok ? render(documentationPayload(response.data)) : UiKit.error(a, response.message))));
        return page;
    }

    /**
     * Accepts either a payload wrapped in a "documentation" object or a flat one:
     * {"documentation":{"mode":"required"}} yields the inner object, {"mode":"optional"} is
     * returned as is. A null input gives an empty object, which render treats as mode "none".
     */
    static JSONObject documentationPayload(JSONObject data) {
        if (data == null) return new JSONObject();
        JSONObject nested = data.optJSONObject("documentation");
        return nested != null ? nested : data;
    }

    private View render(JSONObject data) {
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        // A missing mode defaults to "none"; any value other than "none" and "required" is
        // labelled as optional documentation.
        String mode = data.optString("mode", "none");
        if ("none".equals(mode)) {
            LinearLayout card = UiKit.card(a);
            card.addView(UiKit.body(a, "Für diesen Einsatz ist keine Dokumentation verfügbar."));
            box.addView(card); return box;
        }
        LinearLayout head = UiKit.card(a);
        LinearLayout row = UiKit.row(a);
        row.addView(UiKit.h3(a, "required".equals(mode) ? "Pflichtdokumentation" : "Optionale Dokumentation"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (UiKit.bool(data, "complete")) row.addView(UiKit.status(a, "Abgeschlossen", "complete"));
        head.addView(row);
        // This count drives both the summary text and whether the complete button is enabled; an
        // absent count is read as 0, which allows completion.
        int missing = data.optInt("missing_required_count", 0);
        head.addView(UiKit.gap(a, 6));
        head.addView(UiKit.body(a, "required".equals(mode) ? (missing == 0 ? "Alle Pflichtfotos sind vorhanden." : missing + " Pflichtfoto(s) fehlen noch.") : "Fotos können zur Einsatzdokumentation hinterlegt werden."));
        int retention = data.optInt("retention_days", 0);
        if (retention > 0) { head.addView(UiKit.gap(a, 5)); head.addView(UiKit.muted(a, "Speicherdauer: maximal " + retention + " Tage · Fotos werden komprimiert und ohne EXIF/GPS hochgeladen.")); }
        box.addView(head); box.addView(UiKit.gap(a, 10));
        JSONArray items = data.optJSONArray("items");
        if (items != null && items.length() > 0) {
            box.addView(UiKit.section(a, "DOKUMENTATIONSPUNKTE")); box.addView(UiKit.gap(a, 5));
            // Null entries are skipped. The gap check uses the array index, so a null final entry
            // leaves a trailing gap after the previous card.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) { box.addView(itemCard(item)); if (i < items.length()-1) box.addView(UiKit.gap(a, 9)); } }
        }
        Button add = UiKit.secondary(a, "Zusätzliches Foto");
        // Item id 0 is passed for the additional photo, whereas item cards pass their own item id.
        add.setOnClickListener(v -> a.pickDocumentationFile(shiftId, 0));
        box.addView(UiKit.gap(a, 10)); box.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));
        box.addView(UiKit.gap(a, 8));
        Button complete = UiKit.primary(a, UiKit.bool(data, "complete") ? "Dokumentation erneut abschließen" : "Dokumentation abschließen");
        // Completion stays disabled while any required photo is missing; the hint added below
        // explains why.
        complete.setEnabled(missing == 0);
        // An empty body is enough because post fills in shift_id.
        complete.setOnClickListener(v -> post("shift-documentation/complete", new JSONObject()));
        box.addView(complete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        if (missing > 0) { box.addView(UiKit.gap(a, 5)); box.addView(UiKit.muted(a, "Abschluss ist möglich, sobald alle Pflichtpunkte fotografiert wurden.")); }
        return box;
    }

    private View itemCard(JSONObject item) {
        LinearLayout card = UiKit.card(a);
        JSONObject photo = item.optJSONObject("photo");
        // A photo counts as present only with a positive id; a photo object without an id is shown
        // like a missing one.
        boolean hasPhoto = photo != null && photo.optInt("id") > 0;
        boolean required = UiKit.bool(item, "required", false);
        LinearLayout row = UiKit.row(a);
        row.addView(UiKit.h3(a, (hasPhoto ? "✓ " : "○ ") + item.optString("label", "Dokumentationspunkt")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (required) row.addView(UiKit.status(a, hasPhoto ? "Pflichtfoto vorhanden" : "Pflichtfoto erforderlich", hasPhoto ? "complete" : "open"));
        card.addView(row);
        if (hasPhoto) {
            int w = photo.optInt("width", 0), h = photo.optInt("height", 0); long size = photo.optLong("file_size", 0L);
            StringBuilder meta = new StringBuilder();
            if (w > 0 && h > 0) meta.append(w).append(" × ").append(h).append(" px");
            // Size is shown in whole KB by integer division with a minimum of 1: 500 bytes gives 1
            // KB, 2560 bytes gives 2 KB. The separator is added only when dimensions were written
            // first.
            if (size > 0) meta.append(w > 0 && h > 0 ? " · " : "").append(Math.max(1, size / 1024L)).append(" KB");
            if (meta.length() > 0) { card.addView(UiKit.gap(a, 5)); card.addView(UiKit.muted(a, meta.toString())); }
            card.addView(UiKit.gap(a, 9));
            LinearLayout actions = UiKit.row(a);
            Button view = UiKit.secondary(a, "Anzeigen"); view.setOnClickListener(v -> loadPreview(photo.optInt("id")));
            actions.addView(view, new LinearLayout.LayoutParams(0, UiKit.dp(a, 44), 1));
            // Retaking uses the same picker call as the first capture, keyed by this point's item
            // id.
            Button replace = UiKit.secondary(a, "Neu aufnehmen"); replace.setOnClickListener(v -> a.pickDocumentationFile(shiftId, item.optInt("id")));
            LinearLayout.LayoutParams replaceLp = new LinearLayout.LayoutParams(0, UiKit.dp(a, 44), 1); replaceLp.leftMargin = UiKit.dp(a, 6); actions.addView(replace, replaceLp);
            Button delete = UiKit.danger(a, "Löschen");
            // The delete request is sent only after the user confirms the dialog.
            delete.setOnClickListener(v -> confirm("Foto löschen?", "Der Dokumentationspunkt gilt danach wieder als offen.", () -> delete(photo.optInt("id"))));
            LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, UiKit.dp(a, 44), 1); deleteLp.leftMargin = UiKit.dp(a, 6); actions.addView(delete, deleteLp);
            card.addView(actions);
        } else {
            card.addView(UiKit.gap(a, 8));
            Button take = UiKit.primary(a, "Foto aufnehmen");
            take.setOnClickListener(v -> a.pickDocumentationFile(shiftId, item.optInt("id")));
            card.addView(take, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 46)));
        }
        return card;
    }

    private void loadPreview(int photoId) {
        downloadPreviewFile(photoId);
    }

    private void downloadPreviewFile(int photoId) {
        // The file is saved under a name derived from the photo id, then decoded from its path
        // into an ImageView shown in a dialog.
        a.api().downloadFile("shift-documentation/file", jsonWith("id", photoId), "photo-" + photoId + ".jpg", (response, file) -> a.runOnUiThread(() -> {
            if (!response.ok || file == null) {
                // An empty server message falls back to a generic error text.
                UiKit.toast(a, response.message.isEmpty() ? "Foto konnte nicht geladen werden." : response.message);
                return;
            }
            ImageView image = new ImageView(a);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            new AlertDialog.Builder(a).setTitle("Dokumentationsfoto").setView(image).setPositiveButton("Schließen", null).show();
        }));
    }

    private void delete(int photoId) {
        // shift_id is also written by post; the second put replaces it with the same value.
        JSONObject body = new JSONObject(); put(body, "shift_id", shiftId); put(body, "photo_id", photoId);
        post("shift-documentation/delete", body);
    }

    /**
     * Shared by completion and deletion. On failure only the server message is toasted and the
     * current view stays as it is; on success a confirmation toast is shown and the router refresh
     * redraws the screen.
     */
    private void post(String path, JSONObject body) {
        put(body, "shift_id", shiftId);
        a.api().post(path, body, response -> a.runOnUiThread(() -> {
            if (!response.ok) { UiKit.toast(a, response.message); return; }
            UiKit.toast(a, "Dokumentation aktualisiert.");
            a.router().refresh();
        }));
    }
}
