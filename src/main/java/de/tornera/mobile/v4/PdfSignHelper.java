/*
 * Stamps a signature bitmap onto one page of a PDF, adds the signer's name, place and date as
 * text, and saves the result as a new file in the app's cache directory. sign runs the whole flow:
 * it loads the document, fills or flattens any AcroForm, asks PdfSignatureGeometry for the image
 * rectangle and matrix, and draws the PNG. It then writes the identity text in one of three ways.
 * These are embedded-font text in four preselected fields through drawSelectedText, Helvetica text
 * at absolute coordinates through drawStructuredIdentity, or a single joined Helvetica line under
 * the signature slot. The remaining private methods match form fields, split names and clean up
 * text.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.util.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class PdfSignHelper {
    private PdfSignHelper() {}

    /**
     * Returns the saved file. It throws for a missing PDF, a bitmap smaller than 2x2 pixels, an
     * out-of-range page, a signature rectangle that cannot be resolved, an incomplete or
     * mismatching field selection, or an output outside 100 bytes to 24 MB. The signature_x, _y,
     * _width and _height keys must be present and finite, because their NaN fallback is rejected
     * by PdfSignatureGeometry.resolve.
     */
    public static File sign(
            Context context,
            File originalPdf,
            Bitmap signature,
            JSONObject signingData,
            String employeeName,
            String place,
            String signatureDate
    ) throws Exception {
        if (originalPdf == null || !originalPdf.isFile()) {
            throw new IllegalArgumentException("Original-PDF fehlt");
        }
        if (signature == null || signature.getWidth() < 2 || signature.getHeight() < 2) {
            throw new IllegalArgumentException("Signaturbild ungültig");
        }

        // The millisecond timestamp gives each signing its own file name in the cache directory;
        // nothing is written until document.save below.
        File output = new File(
                context.getCacheDir(),
                "dienstanweisung-signiert-" + System.currentTimeMillis() + ".pdf"
        );

        // try-with-resources closes the document after save, so the size checks below run on the
        // finished file.
        try (PDDocument document = PDDocument.load(originalPdf)) {
            if (document.getNumberOfPages() < 1) {
                throw new IllegalArgumentException("Unterschriftenseite existiert nicht");
            }

            // Explicit names in signingData win. Only when both are blank is employeeName split at
            // its first space, e.g. "A B C" gives first name "A" and last name "B C".
            String firstName = signingData == null ? "" : signingData.optString("signer_first_name", "");
            String lastName = signingData == null ? "" : signingData.optString("signer_last_name", "");
            if ((firstName + lastName).trim().isEmpty()) {
                String[] parts = splitName(employeeName);
                firstName = parts[0];
                lastName = parts[1];
            }

            // A signing_fields object selects the preselected-field mode; without it, form fields
            // are filled through name aliases.
            JSONObject signingFields = signingData == null ? null
                    : signingData.optJSONObject("signing_fields");
            if (signingFields == null) {
                // Ohne festgelegte Textfelder werden AcroForm-Felder über Alias-Namen befüllt
                // und anschließend abgeflacht.
                fillNamedFields(document, firstName, lastName, employeeName, place, signatureDate);
            } else {
                // In field mode the form is flattened without being filled, so its widgets become
                // static page content before the selected text is stamped.
                PDDocumentCatalog catalog = document.getDocumentCatalog();
                PDAcroForm legacyForm = catalog.getAcroForm();
                if (legacyForm != null) legacyForm.flatten();
            }

            // The signature page is 1-based and defaults to the last page, both when signingData
            // is null and when it lacks signature_page.
            int page = signingData == null
                    ? document.getNumberOfPages()
                    : signingData.optInt("signature_page", document.getNumberOfPages());
            if (page < 1 || page > document.getNumberOfPages()) {
                throw new IllegalArgumentException("Unterschriftenseite existiert nicht");
            }

            PDPage target = document.getPage(page - 1);
            // All later drawing offsets are relative to this box's lower-left corner, which is
            // added back when the matrices are turned into PDFBox Matrix objects.
            PDRectangle box = target.getCropBox() == null
                    ? target.getMediaBox() : target.getCropBox();
            float pageWidth = box.getWidth();
            float pageHeight = box.getHeight();
            // Missing or non-finite values become NaN here, and resolve rejects NaN, so these four
            // keys are required in every mode.
            float requestedX = optFloat(signingData, "signature_x", Float.NaN);
            float requestedY = optFloat(signingData, "signature_y", Float.NaN);
            float requestedWidth = optFloat(signingData, "signature_width", Float.NaN);
            float requestedHeight = optFloat(signingData, "signature_height", Float.NaN);
            // resolve takes page fractions or points measured from the top-left and returns a
            // bottom-left rectangle relative to the box. fitImage then shrinks it to the bitmap's
            // aspect ratio and centres it, swapping width and height on pages rotated by 90 or 270
            // degrees.
            PdfSignatureGeometry.Rect slot = PdfSignatureGeometry.resolve(
                    pageWidth,
                    pageHeight,
                    requestedX,
                    requestedY,
                    requestedWidth,
                    requestedHeight
            );
            PdfSignatureGeometry.Rect bounds = PdfSignatureGeometry.fitImage(
                    slot,
                    signature.getWidth(),
                    signature.getHeight(),
                    target.getRotation()
            );

            // The bitmap is encoded as lossless PNG (Android ignores the quality value for PNG); a
            // failed encode is reported as an invalid signature image.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!signature.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                throw new IllegalArgumentException("Signaturbild ungültig");
            }
            PDImageXObject image = PDImageXObject.createFromByteArray(
                    document,
                    png.toByteArray(),
                    "taskora-signature.png"
            );
            // APPEND adds the stamp after the page's existing content. The last two arguments
            // compress the new stream and reset the graphics state around the old content, so
            // transformations left by the page cannot shift or scale the stamp.
            try (PDPageContentStream content = new PDPageContentStream(
                    document, target,
                    PDPageContentStream.AppendMode.APPEND, true, true
            )) {
                // The matrix maps the image's unit square onto bounds, turned against the page
                // rotation so the signature reads upright in a viewer. For example, at rotation 0
                // and bounds x 100, y 50, 200x50, the image is scaled to 200x50 and placed at 100
                // and 50 plus the box origin.
                float[] matrix = PdfSignatureGeometry.imageMatrix(bounds, target.getRotation());
                content.drawImage(
                        image,
                        new Matrix(
                                matrix[0],
                                matrix[1],
                                matrix[2],
                                matrix[3],
                                box.getLowerLeftX() + matrix[4],
                                box.getLowerLeftY() + matrix[5]
                        )
                );

                // Absolute-coordinate mode is chosen when either of these two x keys exists; each
                // other key then falls back to its default on its own.
                boolean structuredFields = signingData != null
                        && (signingData.has("signing_place_x")
                        || signingData.has("signer_last_name_x"));
                // Only without signing_fields is text written into this same stream; field mode
                // draws later through its own streams.
                if (signingFields == null) {
                    if (structuredFields) {
                        drawStructuredIdentity(
                                content, box, signingData,
                                firstName, lastName, place, signatureDate
                        );
                    } else {
                        // Blank parts are skipped, so with a blank name the line reads "place ·
                        // date", and with all three blank nothing is drawn.
                        String identity = joinIdentity(employeeName, place, signatureDate);
                        if (!identity.isEmpty()) {
                            content.beginText();
                            content.setFont(PDType1Font.HELVETICA, 8);
                            // The line starts at the slot's left edge, 12 points below its bottom,
                            // but never lower than 10 points above the box bottom. A slot at y 5
                            // puts the baseline at 10, and one at y 100 puts it at 88. The text is
                            // drawn unrotated whatever the page rotation.
                            content.newLineAtOffset(
                                    box.getLowerLeftX() + slot.x,
                                    box.getLowerLeftY()
                                            + Math.max(10f, slot.y - 12f)
                            );
                            content.showText(pdfSafe(identity));
                            content.endText();
                        }
                    }
                }
            }

            // This runs after the image stream is closed; each drawSelectedText call opens and
            // closes its own appending stream on the field's page.
            if (signingFields != null) {
                // Exactly four selections are required. Even when the count is right, the
                // getJSONObject calls below throw if any of the four expected keys is missing.
                if (signingFields.length() != 4) {
                    throw new IllegalArgumentException(
                            "Name, Vorname, Ort und Datum müssen in der PDF festgelegt sein."
                    );
                }
                PDType0Font font;
                // An embedded TrueType font from the app assets is used here instead of Helvetica,
                // so these values skip pdfSafe and may hold any character the font covers.
                try (InputStream fontStream = context.getAssets()
                        .open("fonts/NotoSans-Regular.ttf")) {
                    font = PDType0Font.load(document, fontStream);
                }

                drawSelectedText(document, font,
                        signingFields.getJSONObject("signer_last_name"), lastName);
                drawSelectedText(document, font,
                        signingFields.getJSONObject("signer_first_name"), firstName);
                drawSelectedText(document, font,
                        signingFields.getJSONObject("signing_place"), place);
                drawSelectedText(document, font,
                        signingFields.getJSONObject("signing_date"), signatureDate);
            }

            document.save(output);
        }
        // A file under 100 bytes is treated as a failed save.
        if (!output.isFile() || output.length() < 100) {
            throw new IllegalStateException("Signierte PDF wurde nicht korrekt gespeichert");
        }
        // The limit is 24 MiB (25,165,824 bytes) and is checked after saving, so an oversized
        // result is already in the cache directory when this throws.
        if (output.length() > 24 * 1024 * 1024) {
            throw new IllegalStateException(
                    "Signierte PDF ist größer als 24 MB. Bitte eine kleinere Original-PDF verwenden.");
        }
        return output;
    }

    /**
     * Stamps one value into one preselected rectangle. The selection holds a 1-based page, the
     * page width, height and rotation it was chosen on, and x, y, width and height in fractions or
     * in points from the top-left. The value must be non-blank. The page must still match the
     * recorded size within 0.1 point and the recorded rotation after floorMod 360, so -90 equals
     * 270; otherwise the selection is rejected rather than drawn in the wrong place.
     */
    private static void drawSelectedText(
            PDDocument document,
            PDType0Font font,
            JSONObject selection,
            String value
    ) throws Exception {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Name, Vorname, Ort und Datum dürfen nicht leer sein."
            );
        }
        // getInt and getDouble throw if page, page_width, page_height or rotation is missing.
        int page = selection.getInt("page");
        if (page < 1 || page > document.getNumberOfPages()) {
            throw new IllegalArgumentException("Die PDF-Seite eines Textfelds existiert nicht.");
        }
        PDPage target = document.getPage(page - 1);
        PDRectangle box = target.getCropBox() == null
                ? target.getMediaBox() : target.getCropBox();
        double selectedWidth = selection.getDouble("page_width");
        double selectedHeight = selection.getDouble("page_height");
        if (Math.abs(selectedWidth - box.getWidth()) > 0.1
                || Math.abs(selectedHeight - box.getHeight()) > 0.1
                || Math.floorMod(selection.getInt("rotation"), 360)
                != Math.floorMod(target.getRotation(), 360)) {
            throw new IllegalArgumentException(
                    "Die PDF-Seite stimmt nicht mit dem festgelegten Textfeld überein."
            );
        }

        // Unlike the signature slot, a missing x, y, width or height here makes resolve throw.
        PdfSignatureGeometry.Rect bounds = PdfSignatureGeometry.resolve(
                box.getWidth(),
                box.getHeight(),
                optFloat(selection, "x", Float.NaN),
                optFloat(selection, "y", Float.NaN),
                optFloat(selection, "width", Float.NaN),
                optFloat(selection, "height", Float.NaN)
        );
        // showText draws a single line, so line breaks become spaces.
        String text = value.trim().replace('\r', ' ').replace('\n', ' ');
        // PDFBox gives widths and font metrics in thousandths of the font size, so dividing by
        // 1000 gives values at font size 1. A string width of 5000 means 5 points per point of
        // size, which is 50 points at 10 pt.
        float width = font.getStringWidth(text) / 1000f;
        // Descent is usually negative, so ascent minus descent in fitText is the full line height
        // per point of size.
        float ascent = font.getFontDescriptor().getAscent() / 1000f;
        float descent = font.getFontDescriptor().getDescent() / 1000f;
        PdfSignatureGeometry.TextLayout layout = PdfSignatureGeometry.fitText(
                bounds, target.getRotation(), width, ascent, descent
        );
        float[] matrix = layout.matrix;
        try (PDPageContentStream content = new PDPageContentStream(
                document, target, PDPageContentStream.AppendMode.APPEND, true, true
        )) {
            content.beginText();
            content.setFont(font, layout.fontSize);
            // The text matrix carries both position and rotation, while the font size set above
            // scales the glyphs within it.
            content.setTextMatrix(new Matrix(
                    matrix[0],
                    matrix[1],
                    matrix[2],
                    matrix[3],
                    box.getLowerLeftX() + matrix[4],
                    box.getLowerLeftY() + matrix[5]
            ));
            content.showText(text);
            content.endText();
        }
    }

    /**
     * Writes place, date, last name and first name at absolute positions into the already open
     * image stream, in Helvetica 9.5 and filtered through pdfSafe; the coordinates are points from
     * the box's top-left corner.
     */
    private static void drawStructuredIdentity(
            PDPageContentStream content,
            PDRectangle box,
            JSONObject data,
            String firstName,
            String lastName,
            String place,
            String signatureDate
    ) {
        try {
            // Fehlende Koordinaten fallen einzeln auf Standardwerte zurück.
            drawTextFromTop(content, box, place,
                    optFloat(data, "signing_place_x", 54f),
                    optFloat(data, "signing_place_y", 657f));
            drawTextFromTop(content, box, signatureDate,
                    optFloat(data, "signing_date_x", 314f),
                    optFloat(data, "signing_date_y", 657f));
            drawTextFromTop(content, box, lastName,
                    optFloat(data, "signer_last_name_x", 54f),
                    optFloat(data, "signer_last_name_y", 702f));
            drawTextFromTop(content, box, firstName,
                    optFloat(data, "signer_first_name_x", 314f),
                    optFloat(data, "signer_first_name_y", 702f));
        } catch (Exception ignored) {
            // Das Bild ist bereits eingebettet; die optionale Namenszeile darf den
            // Abschluss nicht verhindern.
        }
    }

    /**
     * Converts a top-based y to PDFBox's bottom-based y; e.g. on an 842-point-high box, yFromTop
     * 657 gives 185. Blank values and positions within 10 points of any box edge are skipped
     * silently instead of throwing.
     */
    private static void drawTextFromTop(
            PDPageContentStream content,
            PDRectangle box,
            String value,
            float x,
            float yFromTop
    ) throws Exception {
        if (value == null || value.trim().isEmpty()) return;
        float yFromBottom = box.getHeight() - yFromTop;
        if (x < 10f || x > box.getWidth() - 10f
                || yFromBottom < 10f || yFromBottom > box.getHeight() - 10f) return;

        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 9.5f);
        content.newLineAtOffset(
                box.getLowerLeftX() + x,
                box.getLowerLeftY() + yFromBottom
        );
        content.showText(pdfSafe(value.trim()));
        content.endText();
    }

    /**
     * Fills AcroForm fields whose normalized fully qualified name equals one of the aliases below,
     * then flattens the form so the values become page content. Matching is exact after normalize.
     * "Name, Vorname" becomes "namevorname" and receives the full name, while a nested name such
     * as "person.vorname" becomes "personvorname" and matches nothing.
     */
    private static void fillNamedFields(
            PDDocument document,
            String firstName,
            String lastName,
            String fullName,
            String place,
            String date
    ) {
        try {
            PDDocumentCatalog catalog = document.getDocumentCatalog();
            PDAcroForm form = catalog.getAcroForm();
            if (form == null) return;

            // Alias keys are stored normalized so they compare with normalized field names; no key
            // appears in two lists, so no value overwrites another.
            Map<String, String> aliases = new HashMap<>();
            putAliases(aliases, firstName, "vorname", "firstname",
                    "first_name", "givenname", "given_name");
            putAliases(aliases, lastName, "nachname", "lastname",
                    "last_name", "surname", "familyname", "family_name");
            putAliases(aliases, fullName, "namevorname", "vornameundnachname",
                    "fullname", "full_name", "mitarbeitername", "employee_name", "name");
            putAliases(aliases, date, "datum", "date", "signingdate", "signing_date");
            putAliases(aliases, place, "ort", "place", "city",
                    "signingplace", "signing_place");

            for (PDField field : form.getFieldTree()) {
                String value = aliases.get(normalize(field.getFullyQualifiedName()));
                if (value == null || value.trim().isEmpty()) continue;
                try {
                    field.setValue(value);
                } catch (Exception ignored) {
                    // Felder, die den Wert nicht annehmen, werden übersprungen.
                }
            }
            // Flattening happens even when no field matched, so the form does not stay interactive
            // on this path unless an earlier step threw.
            form.flatten();
        } catch (Exception ignored) {
            // Formularfehler verhindern das Signieren nicht.
        }
    }

    /**
     * Blank values add no aliases, so matching fields keep their existing content; the value is
     * trimmed once for every name.
     */
    private static void putAliases(
            Map<String, String> target,
            String value,
            String... names
    ) {
        if (value == null || value.trim().isEmpty()) return;
        for (String name : names) {
            target.put(normalize(name), value.trim());
        }
    }

    /**
     * Lower-cases with German rules and spells out umlauts and ß before the NFD step; otherwise
     * NFD would split ä into a plus a combining mark and reduce it to a. Remaining accents are
     * then stripped, and every character outside a-z, 0-9 and underscore is dropped, so
     * "Straße/Ort" becomes "strasseort". Null gives the empty string.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        String ascii = value.toLowerCase(Locale.GERMANY)
                .replace("ä", "ae")
                .replace("ö", "oe")
                .replace("ü", "ue")
                .replace("ß", "ss");
        return Normalizer.normalize(ascii, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9_]", "");
    }

    /**
     * Returns the fallback when data is null, the key is absent, the value cannot be read as a
     * number, or it is NaN or infinite.
     */
    private static float optFloat(JSONObject data, String key, float fallback) {
        if (data == null || !data.has(key)) return fallback;
        double value = data.optDouble(key, fallback);
        return Double.isFinite(value) ? (float) value : fallback;
    }

    /**
     * Splits at the first space only, so everything after it is the last name. A name without a
     * space becomes the first name with an empty last name, and null becomes two empty strings.
     */
    private static String[] splitName(String value) {
        String source = value == null ? "" : value.trim();
        int separator = source.indexOf(' ');
        if (separator < 0) return new String[] { source, "" };
        return new String[] {
                source.substring(0, separator).trim(),
                source.substring(separator + 1).trim()
        };
    }

    private static String joinIdentity(String name, String place, String date) {
        StringBuilder builder = new StringBuilder();
        for (String value : new String[] { name, place, date }) {
            if (value == null || value.trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(value.trim());
        }
        return builder.toString();
    }

    /**
     * Keeps printable ASCII plus umlauts, ß, € and ·, all of which standard Helvetica can encode.
     * Anything else becomes a space so showText does not throw.
     */
    private static String pdfSafe(String value) {
        if (value == null) return "";
        return value.replace('\r', ' ').replace('\n', ' ')
                .replaceAll("[^\\x20-\\x7EÄÖÜäöüß€·]", " ");
    }
}
