/*
 * Shows one card offering a bundled PDF handbook chosen by the user's role and opens it in an
 * external viewer. build picks the resource, add builds the card with its button, and the button's
 * handler copies the raw resource into the cache and hands it to a PDF app through a content URI.
 */
package de.tornera.mobile.v4.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import de.tornera.mobile.R;
import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class HandbooksScreen extends BaseScreen {
    @Override public String key() { return "handbooks"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Handbuch", "Es wird das für deine Rolle vorgesehene Original-Handbuch der App bereitgestellt.");
        String role = this.activity.state().role();
        // Only the roles employee and shift_leader get the short guide; every other role,
        // including a null or unknown one, gets the management handbook.
        boolean employee = "employee".equals(role) || "shift_leader".equals(role);
        add(employee ? "Kurzanleitung Mitarbeiter" : "Handbuch Leitung & Administration",
                employee ? "App und Web · Mitarbeiter / Einsatzleitung" : "Web und App · Einsatzleitung / Bereichsleitung / Leitung / Administration / Buchhaltung",
                employee ? R.raw.kurzanleitung_mitarbeiter : R.raw.handbuch_leitung_administration);
        return page;
    }

    private void add(String title, String subtitle, int rawId) {
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, title));
        card.addView(UiKit.gap(activity, 4));
        card.addView(UiKit.body(activity, subtitle));
        card.addView(UiKit.gap(activity, 8));
        Button open = UiKit.primary(activity, "PDF öffnen");
        open.setOnClickListener(button -> openPdf(rawId, title));
        card.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
        page.addView(card);
    }

    // Copies the raw PDF into the cache so it can be shared through the FileProvider.
    private void openPdf(int rawId, String title) {
        try {
            // The cache file name depends only on rawId, so each open overwrites the same file.
            File output = new File(activity.getCacheDir(), "handbuch-" + rawId + ".pdf");
            // Both streams are closed by try-with-resources before the file is shared, so the
            // viewer sees the complete copy.
            try (InputStream input = activity.getResources().openRawResource(rawId); FileOutputStream stream = new FileOutputStream(output)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) > 0) stream.write(buffer, 0, read);
            }
            // The authority must match the FileProvider declared for this package; otherwise
            // getUriForFile throws and the catch shows the toast.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", output);
            // The read grant lets the receiving app open the content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/pdf"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception exception) { UiKit.toast(activity, "Auf diesem Gerät ist keine PDF-Anwendung verfügbar."); }
    }
}
