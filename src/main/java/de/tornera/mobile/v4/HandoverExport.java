/*
 * Lays out a handover record's payload as an A4 PDF across as many pages as needed, writes it to a
 * temporary file in the app cache, and can pass that file to a share chooser. create feeds
 * labelled fields, items and both signature images through field, line and signature. These share
 * the current page, its canvas and the vertical cursor y, and call next once y passes a threshold;
 * next finishes the page and starts another with the header. The instance owns the PdfDocument, so
 * create holds it in try-with-resources.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders a handover record, including both signatures, as a PDF file. */
public final class HandoverExport implements AutoCloseable {
    private final PdfDocument pdf = new PdfDocument();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JSONObject record;
    private final JSONObject payload;
    private PdfDocument.Page page; private Canvas canvas; private int y, pageNo;

    /**
     * Closes the PdfDocument itself when the payload is missing, because no instance reaches the
     * caller's try-with-resources; otherwise page 1 is opened at once.
     */
    private HandoverExport(JSONObject record) {
        this.record = record; payload = record.optJSONObject("payload");
        if (payload == null) { pdf.close(); throw new IllegalArgumentException("Protokollinhalt fehlt."); }
        next();
    }

    /**
     * Redraws the header and footer on every page and resets y to 95, below the header rows at 43
     * and 65.
     */
    private void next() {
        if (page != null) pdf.finishPage(page);
        page = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNo).create());
        canvas = page.getCanvas(); paint.setColor(Color.BLACK); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(16);
        canvas.drawText("Zeitkommando · Übergabeprotokoll", 36, 43, paint);
        paint.setTextSize(9);
        canvas.drawText(record.optBoolean("confirmed") ? "Serverbestätigtes Protokoll #" + record.optLong("id") : "NUR LOKAL · NICHT VOM SERVER BESTÄTIGT", 36, 65, paint);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("Seite " + pageNo + " · " + payload.optString("client_uuid"), 36, 815, paint);
        y = 95;
    }

    /**
     * Wraps at 515 points, 15 points per row, and null or empty text draws nothing. Forcing at
     * least one character per row keeps the loop moving when a single glyph is wider than the
     * limit. The check at 770 lets text continue on the next page, above the footer.
     */
    private void line(String text) {
        paint.setTextSize(10); paint.setTypeface(Typeface.DEFAULT);
        if (text == null) text = "";
        while (!text.isEmpty()) {
            if (y > 770) next();
            int count = Math.max(1, paint.breakText(text, true, 515, null));
            canvas.drawText(text.substring(0, count), 40, y, paint); text = text.substring(count); y += 15;
        }
    }

    private void field(String name, String value) {
        if (value == null || value.isEmpty()) return;
        if (y > 730) next();
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(10); canvas.drawText(name, 36, y, paint); y += 16;
        // The -1 limit keeps trailing empty parts, so blank lines in the value still add 10 points
        // of space.
        for (String part : value.split("\n", -1)) { line(part); if (part.isEmpty()) y += 10; }
        y += 10;
    }

    /**
     * Decodes everything after the first comma of the data URL, and undecodable data aborts the
     * export with IOException. The 620 threshold leaves room for the label and an image up to 85
     * points high.
     */
    private void signature(String name, String dataUrl) throws Exception {
        if (dataUrl.isEmpty()) return;
        if (y > 620) next();
        field(name, "");
        paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText(name, 36, y, paint); y += 15;
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) throw new IOException("Unterschrift ist nicht lesbar.");
        // Scales into at most 230 by 85 points and keeps the ratio. A 600×200 image has aspect 3,
        // height min(85, 76.7) = 76.7 and width 230; a square image gets 85 by 85.
        float aspect = image.getWidth() / (float) Math.max(1, image.getHeight());
        float height = Math.min(85f, 230f / aspect);
        canvas.drawBitmap(image, null, new RectF(40, y, 40 + aspect * height, y + height), paint);
        image.recycle(); y += Math.round(height) + 22;
    }

    public static File create(Context context, JSONObject record) throws Exception {
        try (HandoverExport document = new HandoverExport(record)) {
            JSONObject data = document.payload; if (data == null) throw new IOException("Protokollinhalt fehlt.");
            document.field("Art / Erfasst", ("shift".equals(data.optString("kind")) ? "Schicht / Objekt" : "Material / Geräte") + " · " + data.optString("captured_at"));
            document.field("Übergebend / Übernehmend", data.optString("giver_name") + " / " + data.optString("taker_name"));
            JSONObject details = data.optJSONObject("context");
            if (details != null) document.field("Objekt / Einsatz / Beleg", details.optString("category_name") + " · " + details.optString("shift_title") + " · " + details.optString("receipt_number"));
            else document.field("Objekt / Einsatz", data.optString("context_label"));
            if ("material".equals(data.optString("kind"))) document.field("Materialvorgang", ("return".equals(data.optString("direction")) ? "Rückgabe" : "Ausgabe") + " · Dieses Protokoll verändert keinen Lagerbestand.");
            // corrects_id points to an earlier record that this one corrects, while
            // corrected_by_id on the outer record points to a later correction.
            if (data.optLong("corrects_id") > 0) document.field("Korrektur zu #" + data.optLong("corrects_id"), data.optString("correction_reason"));
            if (record.optLong("corrected_by_id") > 0) document.field("Korrigiert durch", "Protokoll #" + record.optLong("corrected_by_id"));
            document.field("Zustand", data.optString("condition")); document.field("Vorkommnisse / Notizen", data.optString("notes")); document.field("Offene Aufgaben", data.optString("open_tasks"));
            JSONArray materials = data.optJSONArray("items");
            if (materials != null) for (int i = 0; i < materials.length(); i++) {
                JSONObject item = materials.getJSONObject(i);
                document.field("Material " + (i + 1), item.optString("name") + " · " + item.optString("quantity") + " " + item.optString("unit") + " · Seriennummer " + item.optString("serial_number") + "\nZustand: " + item.optString("condition"));
            }
            document.signature("Unterschrift übergebende Person", data.optString("giver_signature"));
            document.signature("Unterschrift übernehmende Person", data.optString("taker_signature"));
            document.field("Serverbestätigung / Snapshot SHA-256", record.optString("created_at") + " · " + record.optString("payload_sha256"));
            // The last page must be finished before writeTo.
            document.pdf.finishPage(document.page); document.page = null;
            File directory = new File(context.getCacheDir(), "handover-pdf");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("PDF-Verzeichnis ist nicht verfügbar.");
            File file = File.createTempFile("Uebergabe-", ".pdf", directory);
            // A partially written file is deleted before the error is rethrown, so only complete
            // files are returned.
            try (FileOutputStream out = new FileOutputStream(file)) { document.pdf.writeTo(out); } catch (Exception error) { file.delete(); throw error; }
            return file;
        }
    }

    /**
     * The FileProvider authority is the package name plus .fileprovider, and the chooser intent
     * grants the receiving app read access to the URI.
     */
    public static void share(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Übergabeprotokoll teilen"));
    }

    @Override public void close() { pdf.close(); }
}
