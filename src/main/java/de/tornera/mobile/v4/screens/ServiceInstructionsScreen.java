/*
 * Shows the service instructions assigned to the current user as cards, and lets the user open
 * each PDF or sign it in place. The list loads asynchronously, and each response is handled on the
 * UI thread, where the loading placeholder is replaced by the cards or by an error. Signing runs
 * as a chain of steps. The sign button fetches detail data and merges it over the card's JSON. The
 * confirm dialog then collects place, date and a captured signature bitmap. Finally the original
 * PDF is downloaded, checked against an expected SHA-256 hash when one is given, stamped locally
 * and uploaded with the signing data. The assignment id, taken from assignment_id or else id, keys
 * every request.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.CompanyLogoView;
import de.tornera.mobile.v4.PdfSignHelper;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceInstructionsScreen extends BaseScreen {
    /**
     * Receives the bitmap rendered by the capture dialog once the user accepts a signature pad
     * that is not empty.
     */
    private interface SignatureCallback { void onSignature(Bitmap bitmap); }

    @Override public String key() { return "service-instructions"; }

    /**
     * Adds the company logo only when the company JSON names one, at full width and 72 dp tall;
     * the stored session's access value is passed along, or an empty string when no session
     * exists. The loading view is handed to load, which swaps it out when the list arrives, so the
     * page is returned before any data is present.
     */
    @Override public View build(AppActivity a) {
        page(a, "Dienstanweisungen", "Dienstanweisungen lesen, persönlich bestätigen und sicher unterschreiben.");
        JSONObject company = a.state().company();
        String logoKey = company.optString("logo_url", "");
        if (!logoKey.isEmpty()) {
            SessionStore.Session session = a.session().load();
            ImageView logo = CompanyLogoView.create(a, logoKey, session != null ? session.access : "");
            page.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 72)));
            page.addView(UiKit.gap(a, 10));
        }
        load(loading("Dienstanweisungen werden geladen …"));
        return page;
    }

    private void load(View old) {
        // The callback is moved onto the UI thread because it changes views; on failure the
        // placeholder is replaced by the error message.
        a.api().get("service-instructions/list", r -> a.runOnUiThread(() -> {
            if (!r.ok) { replace(old, UiKit.error(a, r.message)); return; }
            JSONArray items = r.data.optJSONArray("instructions");
            // The list is read from the instructions key first and falls back to items, so either
            // response shape is accepted.
            if (items == null) items = r.data.optJSONArray("items");
            LinearLayout wrap = new LinearLayout(a); wrap.setOrientation(LinearLayout.VERTICAL);
            // A missing or empty list shows a single card saying none are assigned, instead of
            // leaving the area blank.
            if (items == null || items.length() == 0) {
                LinearLayout empty = UiKit.card(a); empty.addView(UiKit.body(a, "Keine Dienstanweisungen zugewiesen.")); wrap.addView(empty); replace(old, wrap); return;
            }
            for (int i=0;i<items.length();i++) {
                // Entries that are not JSON objects are skipped; a 10 dp gap follows every index
                // except the last.
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                wrap.addView(card(item)); if (i < items.length()-1) wrap.addView(UiKit.gap(a,10));
            }
            replace(old, wrap);
        }));
    }

    /**
     * The id is computed once and captured by both button handlers, so opening and signing always
     * act on the same assignment.
     */
    private View card(JSONObject instruction) {
        LinearLayout card = UiKit.card(a);
        final int id = assignmentId(instruction);
        // An instruction counts as signed when its signed flag is true or its status equals signed
        // in any letter case; signed cards get no sign button.
        boolean signed = UiKit.bool(instruction, "signed") || "signed".equalsIgnoreCase(instruction.optString("status"));
        LinearLayout head = UiKit.row(a);
        head.addView(UiKit.h3(a, instruction.optString("title", "Dienstanweisung")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(UiKit.status(a, signed ? "Unterschrieben" : "Unterschrift offen", signed ? "signed" : "open"));
        card.addView(head);
        String validityText = validity(instruction);
        if (!validityText.isEmpty()) { card.addView(UiKit.gap(a,6)); card.addView(UiKit.muted(a,validityText)); }
        String original = instruction.optString("original_name", "");
        if (!original.isEmpty()) { card.addView(UiKit.gap(a,4)); card.addView(UiKit.muted(a,original)); }
        // The signing time appears only for signed instructions that carry a non-empty signed_at
        // value.
        if (signed && !instruction.optString("signed_at", "").isEmpty()) {
            card.addView(UiKit.gap(a,5)); card.addView(UiKit.body(a, "Unterschrieben: " + UiKit.dateTime(instruction.optString("signed_at"))));
        }
        card.addView(UiKit.gap(a,12));
        LinearLayout actions = UiKit.row(a);
        Button open = UiKit.secondary(a, "PDF öffnen");
        open.setMinHeight(UiKit.dp(a,48));
        open.setOnClickListener(x -> downloadOriginal(id));
        actions.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (!signed) {
            // The sign button shares the row width equally with the open button and sits 8 dp to
            // its right.
            LinearLayout.LayoutParams signParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); signParams.leftMargin = UiKit.dp(a,8);
            Button sign = UiKit.primary(a, "Lesen & unterschreiben");
            sign.setMinHeight(UiKit.dp(a,48));
            sign.setOnClickListener(x -> signDialog(id, instruction));
            actions.addView(sign, signParams);
        }
        card.addView(actions);
        return card;
    }

    /**
     * Rejects ids of zero or below, which assignmentId yields when neither key holds a usable
     * number. Otherwise it fetches the detail, read from the instruction key or else from the
     * whole response data.
     */
    private void signDialog(int id, JSONObject card) {
        if (id <= 0) { UiKit.toast(a,"Dienstanweisung konnte nicht eindeutig zugeordnet werden."); return; }
        a.api().get("service-instructions/detail", jsonWith("assignment_id", id), r -> a.runOnUiThread(() -> {
            if (!r.ok) { UiKit.toast(a, r.message); return; }
            JSONObject detail = r.data.optJSONObject("instruction");
            if (detail == null) detail = r.data;
            JSONObject meta = new JSONObject();
            // Card values are merged first and detail values second, so on a shared key the detail
            // wins; a title present in both, for example, comes from the detail.
            mergeInto(meta, card);
            mergeInto(meta, detail);
            showSignDialog(id, meta);
        }));
    }

    /**
     * Name fields come from the user profile and are disabled, so the signer cannot type another
     * name. Place is prefilled from the company city when one is set. The date starts as today in
     * dd.MM.yyyy and can only be changed through the picker.
     */
    private void showSignDialog(int id, JSONObject instruction) {
        JSONObject user = a.state().user();
        String firstName = UiKit.cleanText(user.optString("first_name", ""));
        String lastName = UiKit.cleanText(user.optString("last_name", ""));
        EditText firstNameField = UiKit.input(a, "Vorname");
        firstNameField.setText(firstName);
        firstNameField.setEnabled(false);
        EditText lastNameField = UiKit.input(a, "Name");
        lastNameField.setText(lastName);
        lastNameField.setEnabled(false);
        EditText placeField = UiKit.input(a, "Ort");
        String city = UiKit.cleanText(a.state().company().optString("city", ""));
        if (!city.isEmpty()) placeField.setText(city);
        EditText date = UiKit.input(a, "Datum");
        date.setFocusable(false); date.setClickable(true);
        date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()));
        date.setOnClickListener(v -> pickDate(date));
        // A one-element array lets the capture callback store the bitmap, because a lambda cannot
        // assign a captured local; null means nothing has been captured yet.
        Bitmap[] signaturePreview = new Bitmap[] { null };
        TextView signatureStatus = UiKit.muted(a, "Noch keine Unterschrift erfasst.");
        Button capture = UiKit.secondary(a, "Unterschrift erfassen");
        capture.setOnClickListener(v -> captureSignature(bitmap -> { signaturePreview[0]=bitmap; signatureStatus.setText("✓ Unterschrift erfasst"); capture.setText("Unterschrift neu erfassen"); }));
        LinearLayout form = dialogBox();
        LinearLayout meta = UiKit.card(a);
        meta.addView(UiKit.h3(a, instruction.optString("title", "Dienstanweisung")));
        String validityText = validity(instruction);
        if (!validityText.isEmpty()) { meta.addView(UiKit.gap(a,4)); meta.addView(UiKit.muted(a, validityText)); }
        meta.addView(UiKit.gap(a,8));
        meta.addView(UiKit.body(a, "Bitte die Dienstanweisung vollständig lesen. Mit der Unterschrift bestätigst du, den Inhalt gelesen und verstanden zu haben."));
        form.addView(meta); form.addView(UiKit.gap(a,12));
        form.addView(UiKit.h3(a, "Angaben zur Bestätigung")); form.addView(UiKit.gap(a,8));
        LinearLayout identity = UiKit.row(a);
        identity.addView(lastNameField, new LinearLayout.LayoutParams(0, UiKit.dp(a, 52), 1f));
        LinearLayout.LayoutParams firstNameParams = new LinearLayout.LayoutParams(0, UiKit.dp(a, 52), 1f); firstNameParams.leftMargin = UiKit.dp(a,8);
        identity.addView(firstNameField, firstNameParams);
        form.addView(identity);
        form.addView(UiKit.gap(a,8));
        LinearLayout placeAndDate = UiKit.row(a); placeAndDate.addView(placeField, new LinearLayout.LayoutParams(0, UiKit.dp(a,52),1f));
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(0, UiKit.dp(a,52),1f); dateParams.leftMargin=UiKit.dp(a,8); placeAndDate.addView(date, dateParams); form.addView(placeAndDate);
        form.addView(UiKit.gap(a,12)); form.addView(capture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a,50))); form.addView(UiKit.gap(a,6)); form.addView(signatureStatus);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Dienstanweisung bestätigen").setView(form)
            .setNegativeButton("Abbrechen", null).setPositiveButton("Verbindlich unterschreiben", null).create();
        // Own click handler keeps the dialog open while input is invalid
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Checks run in order: profile names, place, a date that parses, then a captured
            // signature; the first failure returns and leaves the dialog open. A display date such
            // as 05.03.2024 becomes 2024-03-05 for the server, while the display form is what goes
            // into the PDF.
            String place = placeField.getText().toString().trim(); String displayDate = date.getText().toString().trim(); String serverDate = toServerDate(displayDate);
            if (firstName.trim().isEmpty() || lastName.trim().isEmpty()) { UiKit.toast(a, "Im Mitarbeiterprofil fehlen Name oder Vorname."); return; }
            if (place.isEmpty()) { placeField.setError("Ort angeben."); return; }
            if (serverDate.isEmpty()) { date.setError("Datum auswählen."); return; }
            if (signaturePreview[0] == null) { UiKit.toast(a, "Bitte zuerst auf „Unterschrift erfassen“ tippen und unterschreiben."); return; }
            // The button stays disabled until download, stamping or upload finishes, which blocks
            // a second submission; each failure path in downloadForSigning enables it again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            downloadForSigning(id, instruction, signaturePreview[0], firstName, lastName, place, serverDate, displayDate, dialog);
        }));
        dialog.show();
    }

    /**
     * Opens a second dialog with a signature pad. Accepting renders the bitmap, closes this dialog
     * and then hands the bitmap to the callback; an empty pad shows a toast and keeps the dialog
     * open.
     */
    private void captureSignature(SignatureCallback cb) {
        SignatureView sig = new SignatureView(a);
        LinearLayout box = dialogBox();
        box.addView(UiKit.body(a, "Bitte im großen Feld mit dem Finger unterschreiben."));
        box.addView(UiKit.gap(a,10));
        box.addView(sig, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a,250)));
        box.addView(UiKit.gap(a,8));
        Button clear = UiKit.secondary(a, "Zurücksetzen");
        clear.setOnClickListener(v -> sig.clear());
        box.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a,46)));
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Persönliche Unterschrift").setView(box)
            .setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (sig.isEmpty()) { UiKit.toast(a, "Bitte unterschreiben."); return; }
            Bitmap bmp = sig.renderBitmap(); dialog.dismiss(); cb.onSignature(bmp);
        }));
        dialog.show();
    }

    /**
     * Opens the picker on the date currently in the field, or on today when that text does not
     * parse.
     */
    private void pickDate(EditText target) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date parsed = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).parse(target.getText().toString()); if (parsed != null) calendar.setTime(parsed);
        } catch (Exception ignored) {}
        // DatePickerDialog months are zero-based, so 1 is added back; picking 5 March 2024
        // delivers month 2 and writes 05.03.2024.
        new DatePickerDialog(a, (view, y, m, d) -> target.setText(String.format(Locale.GERMANY, "%02d.%02d.%04d", d, m+1, y)), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The download callback body is not posted to the UI thread as a whole; hashing and stamping
     * run where the callback runs, and each view change is posted back through runOnUiThread.
     */
    private void downloadForSigning(int id, JSONObject instruction, Bitmap signature, String signerFirstName, String signerLastName, String place, String serverDate, String displayDate, AlertDialog dialog) {
        a.api().downloadFile("service-instructions/file", jsonWith("assignment_id", id), "dienstanweisung-" + id + "-original.pdf", (r, file) -> {
            if (!r.ok || file == null) { a.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, r.message.isEmpty() ? "PDF konnte nicht geladen werden." : r.message); }); return; }
            try {
                String expectedSha = instruction.optString("original_sha256", "").trim();
                // The hash check applies only when the instruction carries original_sha256; the
                // comparison ignores case because sha256 returns lowercase hex.
                if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(sha256(file))) {
                    a.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, "Die PDF-Prüfsumme stimmt nicht mit der zugewiesenen Dienstanweisung überein."); });
                    return;
                }
                JSONObject signingMeta = new JSONObject();
                // Only these placement keys are copied, and only when present, so PdfSignHelper
                // receives the layout data plus the signer names added below.
                for (String key : new String[] {"signature_page", "signature_x", "signature_y", "signature_width", "signature_height", "signing_place_x", "signing_place_y", "signing_date_x", "signing_date_y", "signer_last_name_x", "signer_last_name_y", "signer_first_name_x", "signer_first_name_y", "signing_fields"}) {
                    copyMeta(instruction, signingMeta, key);
                }
                signingMeta.put("signer_first_name", signerFirstName);
                signingMeta.put("signer_last_name", signerLastName);
                String fullName = (signerFirstName + " " + signerLastName).trim();
                File signed = PdfSignHelper.sign(a, file, signature, signingMeta, fullName, place, displayDate);
                JSONObject extra = new JSONObject();
                put(extra, "assignment_id", id); put(extra, "signature_data", bitmapData(signature)); put(extra, "signing_place", place); put(extra, "signing_date", serverDate); put(extra, "signer_first_name", signerFirstName); put(extra, "signer_last_name", signerLastName);
                // Layout version 2 is sent only when the instruction provided signing_fields.
                if (signingMeta.has("signing_fields")) put(extra, "signing_layout_version", 2);
                // The stamped file goes up as the signed_pdf part with the other values alongside;
                // the button is enabled again either way, and only on success does the dialog
                // close and the router refresh.
                a.api().uploadFile("service-instructions/sign", extra, signed, "signed_pdf", result -> a.runOnUiThread(() -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (!result.ok) { UiKit.toast(a, result.message); return; }
                    dialog.dismiss(); UiKit.toast(a, "Dienstanweisung wurde verbindlich unterschrieben und deiner Personalakte zugeordnet."); a.router().refresh();
                }));
            } catch (Exception e) {
                a.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, "Die unterschriebene PDF konnte nicht erzeugt werden: " + e.getMessage()); });
            }
        });
    }

    /**
     * Downloads the original and opens it in an external viewer through a FileProvider URI with
     * read permission granted; a missing viewer app is reported by toast.
     */
    private void downloadOriginal(int id) {
        if (id <= 0) { UiKit.toast(a,"Dienstanweisung konnte nicht eindeutig zugeordnet werden."); return; }
        a.api().downloadFile("service-instructions/file", jsonWith("assignment_id", id), "dienstanweisung-" + id + "-original.pdf", (r, file) -> a.runOnUiThread(() -> {
            if (!r.ok || file == null) { UiKit.toast(a, r.message.isEmpty() ? "PDF konnte nicht geladen werden." : r.message); return; }
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file);
            Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri, "application/pdf"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { a.startActivity(i); } catch (Exception e) { UiKit.toast(a, "Keine PDF-App gefunden."); }
        }));
    }

    /**
     * Returns a line for both dates, only a start, or only an end, or an empty string when neither
     * is set; callers skip the line when it is empty.
     */
    private static String validity(JSONObject instruction) {
        String from = UiKit.cleanText(instruction.optString("valid_from", ""));
        String until = UiKit.cleanText(instruction.optString("valid_until", ""));
        if (!from.isEmpty() && !until.isEmpty()) return "Gültig: " + UiKit.fmtDate(from) + " bis " + UiKit.fmtDate(until);
        if (!from.isEmpty()) return "Gültig ab: " + UiKit.fmtDate(from);
        if (!until.isEmpty()) return "Gültig bis: " + UiKit.fmtDate(until);
        return "";
    }

    /**
     * Text that does not parse gives an empty string, which the confirm handler treats as no date
     * chosen. SimpleDateFormat is lenient by default, so 32.01.2024 becomes 2024-02-01.
     */
    private static String toServerDate(String display) {
        try { Date parsed = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).parse(display); return parsed == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(parsed); }
        catch (Exception e) { return ""; }
    }
    /**
     * Prefers a positive assignment_id and otherwise returns id, which defaults to 0; callers
     * treat 0 or less as not assigned.
     */
    private static int assignmentId(JSONObject instruction) {
        if (instruction == null) return 0;
        int id = instruction.optInt("assignment_id", 0);
        return id > 0 ? id : instruction.optInt("id", 0);
    }
    /**
     * Copies every key of source onto target and overwrites existing keys; a null on either side
     * does nothing.
     */
    private static void mergeInto(JSONObject target, JSONObject source) {
        if (target == null || source == null) return;
        for (Iterator<String> it = source.keys(); it.hasNext();) { String key = it.next(); try { target.put(key, source.get(key)); } catch (Exception ignored) {} }
    }
    /**
     * Copies one key only when the source has it, so absent keys stay absent in the target.
     */
    private static void copyMeta(JSONObject source, JSONObject target, String key) {
        if (source != null && source.has(key)) try { target.put(key, source.get(key)); } catch (Exception ignored) {}
    }
    /**
     * Streams the file in 8192-byte chunks and returns the digest as 64 lowercase hex characters.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) > 0) md.update(buffer, 0, n); }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Encodes the bitmap as PNG in a data URL without line breaks; the quality value has no effect
     * for PNG. Returns an empty string if encoding throws.
     */
    private static String bitmapData(Bitmap bmp) {
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 90, out); return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP); }
        catch (Exception e) { return ""; }
    }
    /**
     * Vertical container with 20 dp side padding, used by both the confirm and the capture dialog.
     */
    private LinearLayout dialogBox() { LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UiKit.dp(a,20),0,UiKit.dp(a,20),0); return box; }
}
