/*
 * Builds the employee's own profile page and the list of personnel documents shared with them.
 * build shows a loading placeholder and requests "profile"; on the UI thread the placeholder is
 * replaced by an error or by the view from render. render lays out a header, contact details,
 * employment, an optional address and the document cards, reading each value through UiKit. The
 * edit button opens editProfile, which validates and posts changes and then refreshes the router.
 * Each document button calls openPdf, which downloads the file and passes it to a PDF viewer
 * through a content URI.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.AvatarView;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProfileScreen extends BaseScreen {
    @Override public String key() { return "profile"; }

    /**
     * Returns the page at once, while the holder still shows the loading text; the request
     * callback replaces the holder later, and the view changes are posted to the UI thread.
     */
    @Override public View build(AppActivity app) {
        page(app, "Profil", "Persönliche Daten und für dich freigegebene Dokumente.");
        LinearLayout holder = loading("Profil wird geladen …");
        a.api().get("profile", result -> a.runOnUiThread(() -> {
            if (!result.ok) {
                replace(holder, UiKit.error(a, result.message));
                return;
            }
            replace(holder, render(result.data));
        }));
        return page;
    }

    private View render(JSONObject data) {
        JSONObject profile = data.optJSONObject("profile");
        // Falls back to the response root when there is no nested "profile" object, so both
        // response shapes render the same way.
        if (profile == null) profile = data;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);

        SessionStore.Session session = a.session().load();
        // Without a stored session, the company comes from app state and access is empty; both
        // values go to AvatarView.
        String company = session == null ? a.state().companyCode() : session.company;
        String access = session == null ? "" : session.access;
        String name = fullName(profile);
        int id = profile.optInt("id", 0);

        LinearLayout panel = UiKit.accentCard(a);
        LinearLayout header = UiKit.row(a);
        // Passes 0 instead of the profile id when profile_image is empty.
        View avatar = AvatarView.create(a, name, company, access, UiKit.value(profile, "profile_image").isEmpty() ? 0 : id);
        header.addView(avatar, new LinearLayout.LayoutParams(UiKit.dp(a, 72), UiKit.dp(a, 72)));
        LinearLayout titleBox = new LinearLayout(a);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 lets the title box take the rest of the row beside the 72dp
        // avatar.
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = UiKit.dp(a, 14);
        titleBox.addView(UiKit.h2(a, name));
        titleBox.addView(UiKit.gap(a, 4));
        titleBox.addView(UiKit.status(a, roleLabel(UiKit.value(profile, "role")), "active"));
        String number = UiKit.value(profile, "personnel_number");
        if (!number.isEmpty()) {
            titleBox.addView(UiKit.gap(a, 5));
            titleBox.addView(UiKit.muted(a, "Personalnummer " + number));
        }
        header.addView(titleBox, titleParams);
        panel.addView(header);
        root.addView(panel);

        root.addView(UiKit.gap(a, 12));
        LinearLayout contact = UiKit.card(a);
        contact.addView(UiKit.h3(a, "Kontaktdaten"));
        contact.addView(UiKit.gap(a, 10));
        add(contact, "E-Mail", UiKit.value(profile, "email"));
        add(contact, "Telefon", UiKit.value(profile, "phone"));
        add(contact, "Büro", UiKit.value(profile, "phone_office"));
        add(contact, "Geburtsdatum", UiKit.fmtDate(UiKit.value(profile, "birth_date")));
        // Only heading and gap present: no contact field was added.
        if (contact.getChildCount() == 2)
            contact.addView(UiKit.muted(a, "Keine Kontaktdaten hinterlegt."));
        root.addView(contact);

        root.addView(UiKit.gap(a, 10));
        Button editProfile = UiKit.secondary(a, "Profil bearbeiten");
        Button changeImage = UiKit.secondary(a, "Profilbild ändern");
        // The copy is needed because profile is reassigned above, so it is not effectively final
        // and cannot be captured by the lambda.
        JSONObject current = profile;
        editProfile.setOnClickListener(b -> editProfile(current));
        changeImage.setOnClickListener(b -> a.pickProfileImage());
        root.addView(editProfile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));
        root.addView(UiKit.gap(a, 7));
        root.addView(changeImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));

        root.addView(UiKit.gap(a, 12));
        LinearLayout employment = UiKit.card(a);
        employment.addView(UiKit.h3(a, "Beschäftigung"));
        employment.addView(UiKit.gap(a, 10));
        add(employment, "Rolle", roleLabel(UiKit.value(profile, "role")));
        add(employment, "Arbeitsort", UiKit.value(profile, "work_location"));
        String contractStart = UiKit.fmtDate(UiKit.value(profile, "contract_start"));
        String contractEnd = UiKit.fmtDate(UiKit.value(profile, "contract_end"));
        // With start S and no end the text is "S – offen"; with only end E it is "bis E"; with
        // neither it is empty, and add then skips the row.
        String contract = contractStart.isEmpty() ? (contractEnd.isEmpty() ? "" : "bis " + contractEnd)
                : contractStart + " – " + (contractEnd.isEmpty() ? "offen" : contractEnd);
        add(employment, "Vertrag", contract);
        String leave = UiKit.value(profile, "annual_leave_days");
        if (!leave.isEmpty()) add(employment, "Jahresurlaub", leave + " Tage");
        root.addView(employment);

        root.addView(UiKit.gap(a, 10));
        String street = UiKit.value(profile, "street");
        String postal = UiKit.value(profile, "postal_code");
        String city = UiKit.value(profile, "city");
        String country = UiKit.value(profile, "country");
        StringBuilder address = new StringBuilder();
        if (!street.isEmpty()) address.append(street);
        // The trim drops the joining space when either the postal code or the city is empty.
        String line = (postal + " " + city).trim();
        if (!line.isEmpty()) {
            // A newline is added only between non-empty parts, so the address never starts with a
            // blank line.
            if (address.length() > 0) address.append('\n');
            address.append(line);
        }
        if (!country.isEmpty()) {
            if (address.length() > 0) address.append('\n');
            address.append(country);
        }
        // The address card and the gap after it are added only when at least one address part
        // exists.
        if (address.length() > 0) {
            LinearLayout addressCard = UiKit.card(a);
            addressCard.addView(UiKit.h3(a, "Adresse"));
            addressCard.addView(UiKit.gap(a, 9));
            addressCard.addView(UiKit.body(a, address.toString()));
            root.addView(addressCard);
            root.addView(UiKit.gap(a, 14));
        }

        root.addView(UiKit.section(a, "FREIGEGEBENE PERSONALAKTE"));
        root.addView(UiKit.gap(a, 4));
        root.addView(UiKit.muted(a,
                "Hier erscheinen ausschließlich PDF-Dokumente, die für dein Mitarbeiterkonto freigegeben wurden."));
        root.addView(UiKit.gap(a, 8));
        JSONArray documents = data.optJSONArray("documents");
        // Documents are looked up on the response root first, then inside the profile object.
        if (documents == null) documents = profile.optJSONArray("documents");
        // An empty or missing list returns early with a placeholder card, so the loop below always
        // has at least one entry.
        if (documents == null || documents.length() == 0) {
            LinearLayout panelEmpty = UiKit.card(a);
            panelEmpty.addView(UiKit.muted(a, "Keine freigegebenen PDF-Dokumente."));
            root.addView(panelEmpty);
            return root;
        }
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            // Array entries that are not JSON objects are skipped without a card.
            if (document == null) continue;
            LinearLayout card = UiKit.card(a);
            String documentTitle = UiKit.first(document, "title", "original_name");
            card.addView(UiKit.h3(a, documentTitle.isEmpty() ? "Dokument" : documentTitle));
            String date = UiKit.fmtDate(UiKit.value(document, "document_date"));
            String category = UiKit.value(document, "category");
            // The separator appears only when both parts exist: category A with date D gives "A ·
            // D"; a date alone gives just the date.
            String meta = category + (category.isEmpty() || date.isEmpty() ? "" : " · ") + date;
            if (!meta.trim().isEmpty()) { card.addView(UiKit.gap(a, 4)); card.addView(UiKit.muted(a, meta.trim())); }
            add(card, "Gültig bis", UiKit.fmtDate(UiKit.value(document, "valid_until")));
            add(card, "Hinweis", UiKit.value(document, "notes"));
            Button open = UiKit.secondary(a, "PDF öffnen");
            // The id is read per iteration so each button's lambda opens its own document. A
            // missing id becomes 0.
            int documentId = document.optInt("id", 0);
            open.setOnClickListener(b -> openPdf(documentId));
            card.addView(UiKit.gap(a, 3));
            card.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
            root.addView(card);
            // The gap goes only between cards, not after the last one.
            if (i < documents.length() - 1) root.addView(UiKit.gap(a, 8));
        }
        return root;
    }

    /**
     * Builds four inputs from the parallel keys and labels arrays, so index 0 is email, 1 and 2
     * are phones and 3 is the birth date. Both the validation and the save path depend on that
     * order. The save handler replaces the positive button's listener after show, so a click no
     * longer closes the dialog automatically. The dialog therefore stays open on validation errors
     * and closes only through dismiss after a successful save.
     */
    private void editProfile(JSONObject user) {
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = UiKit.dp(a, 20);
        form.setPadding(padding, padding, padding, padding);
        String[] keys = {"email", "phone", "phone_office", "birth_date"};
        String[] labels = {"E-Mail", "Telefon", "Telefon Büro", "Geburtsdatum (JJJJ-MM-TT)"};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            form.addView(UiKit.muted(a, labels[i]));
            fields[i] = UiKit.input(a, labels[i]);
            fields[i].setText(UiKit.value(user, keys[i]));
            // The birth date field at index 3 keeps the input type that UiKit.input sets.
            if (i == 0) fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            else if (i < 3) fields[i].setInputType(InputType.TYPE_CLASS_PHONE);
            form.addView(fields[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
            form.addView(UiKit.gap(a, 10));
        }
        ScrollView scroll = new ScrollView(a);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("Eigenes Profil bearbeiten")
                .setView(scroll)
                .setPositiveButton("Speichern", null)
                .setNegativeButton("Abbrechen", null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String email = fields[0].getText().toString().trim();
            String birthDate = fields[3].getText().toString().trim();
            // The email must match the platform email pattern. The birth date may be empty, but if
            // present it must parse as an ISO yyyy-MM-dd date.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { fields[0].setError("Gültige E-Mail-Adresse eingeben."); return; }
            if (!birthDate.isEmpty()) {
                try { LocalDate.parse(birthDate); }
                catch (Exception e) { fields[3].setError("Gültiges Datum als JJJJ-MM-TT eingeben."); return; }
            }
            JSONObject body = new JSONObject();
            // All four trimmed values are sent, including empty ones.
            for (int i = 0; i < keys.length; i++) put(body, keys[i], fields[i].getText().toString().trim());
            // Disabling the button prevents a second submit while the request runs; the callback
            // enables it again on success and on failure.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            a.api().post("profile/update", body, result -> a.runOnUiThread(() -> {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                if (!result.ok) {
                    UiKit.toast(a, result.message);
                    return;
                }
                // Only the email is written back into the cached user; the refresh reloads the
                // screen.
                put(a.state().user(), "email", email);
                dialog.dismiss();
                UiKit.toast(a, "Profil gespeichert.");
                a.router().refresh();
            }));
        });
    }

    private void add(LinearLayout parent, String label, String value) {
        // Blank values add no view. The contact card's check that it has only two children relies
        // on this.
        if (!UiKit.blank(value)) UiKit.addField(parent, a, label, value);
    }

    private void openPdf(int documentId) {
        // The document id is sent under both "id" and "document_id", and it also names the
        // downloaded file.
        JSONObject body = jsonWith("id", documentId);
        put(body, "document_id", documentId);
        a.api().downloadFile("profile/document-file", body,
                "Personaldokument_" + documentId + ".pdf", (result, file) -> a.runOnUiThread(() -> {
                    // A failed result or a missing file shows the server message, or a fixed text
                    // when that message is blank.
                    if (!result.ok || file == null) {
                        UiKit.toast(a, UiKit.blank(result.message)
                                ? "PDF konnte nicht vorbereitet werden." : result.message);
                        return;
                    }
                    try {
                        // The authority, package name plus ".fileprovider", must match the app's
                        // FileProvider declaration for getUriForFile to succeed.
                        Uri uri = FileProvider.getUriForFile(a,
                                a.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        // Grants the receiving viewer read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        a.startActivity(intent);
                    } catch (Exception e) {
                        UiKit.toast(a, "Auf diesem Gerät ist keine PDF-Anwendung verfügbar.");
                    }
                }));
    }

    /**
     * Any role not listed, including an empty one, is shown as "Mitarbeiter".
     */
    private String roleLabel(String role) {
        switch (role) {
            case "admin": return "Administration";
            case "manager": return "Leitung";
            case "area_leader": return "Bereichsleitung";
            case "shift_leader": return "Einsatzleitung";
            case "accountant": return "Buchhaltung";
            default: return "Mitarbeiter";
        }
    }
}
