/*
 * Builds an A4 PDF of one work record with pdfbox-android, hands finished PDF files to the system
 * print dialog or a share chooser, and clears old exports from the cache. createPdf loads the
 * bundled font, opens the first page through next(), then writes fields and signature images from
 * top to bottom. field and signature call next() themselves when the running y offset passes their
 * limit, so page breaks follow the content. The instance state (document, content stream, y, page
 * number) lives for a single createPdf call, which saves to a temp file and closes the document in
 * its finally block. print, share and the purge methods take any file and share no state with
 * rendering.
 */
package de.tornera.mobile.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/** Renders a work record with both signatures as a PDF file (pdfbox-android), and prints or shares PDF files. */
public final class WorkRecordExport {
    /** Exports older than this are removed from the cache. */
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;
    /**
     * Owned by one createPdf call, which closes it in its finally block whether saving worked or
     * not.
     */
    private final PDDocument pdf = new PDDocument();
    /**
     * Read again by next() on every page for the header id and the footer client_uuid.
     */
    private final JSONObject record;
    // Values are written in the bundled Noto Sans, which covers what users type; labels in Helvetica.
    private PDFont font;
    /**
     * canvas is the content stream of the current page only; y is the distance in points from the
     * top edge to the next baseline; pageNo becomes 1 on the first next() call.
     */
    private PDPageContentStream canvas; private int y, pageNo;

    /**
     * Only createPdf builds an instance, and it sets font before the first next() call, which
     * draws the footer in that font.
     */
    private WorkRecordExport(JSONObject record) { this.record = record; }

    /** Writes one line with its baseline at top points below the upper edge of the A4 page. */
    private void text(PDFont face, float size, float x, float top, String text) throws IOException {
        // PDF coordinates start at the lower left and an A4 page is 842 points high, so a line at
        // top 95 is drawn at 747 from the bottom.
        canvas.beginText(); canvas.setFont(face, size); canvas.newLineAtOffset(x, 842 - top); canvas.showText(text); canvas.endText();
    }

    /**
     * Starts a new page with the header and footer and resets y; the earlier page's stream is
     * closed first, so its content is finished before the next page gets a stream of its own.
     */
    private void next() throws IOException {
        if (canvas != null) canvas.close();
        // A4 in PDF points; every page repeats the title and whether the server holds the record.
        PDPage page = new PDPage(PDRectangle.A4); pdf.addPage(page); pageNo++;
        canvas = new PDPageContentStream(pdf, page);
        text(PDType1Font.HELVETICA_BOLD, 16, 36, 43, "Zeitkommando · Arbeitszeitnachweis");
        // A server id above 0 prints the record number; 0 or a missing id prints the local-only
        // notice instead.
        text(PDType1Font.HELVETICA_BOLD, 9, 36, 65, record.optLong("id") > 0 ? "Arbeitsnachweis #" + record.optLong("id") : "NUR LOKAL · NICHT VOM SERVER BESTÄTIGT");
        // The footer sits at 815, below the 770 limit that field and signature keep for body text,
        // so the two never overlap.
        text(font, 9, 36, 815, "Seite " + pageNo + (record.optString("client_uuid").isEmpty() ? "" : " · " + record.optString("client_uuid")));
        // Body text starts at 95, below both header lines at 43 and 65.
        y = 95;
    }

    /**
     * Writes a bold label and then the value wrapped across as many lines as needed, moving y down
     * 16 after the label, 15 per value line and 10 after the block.
     */
    private void field(String name, String value) throws IOException {
        // Null or blank values leave no label, so optional fields simply drop out of the page.
        if (value == null || value.trim().isEmpty()) return;
        // A label below 730 moves to a new page, so it is not left alone at the bottom.
        if (y > 730) next();
        text(PDType1Font.HELVETICA_BOLD, 10, 36, y, name); y += 16;
        // All runs of whitespace, newlines included, become single spaces, so wrapping is purely
        // by width.
        for (String rest = value.replaceAll("\\s+", " ").trim(); !rest.isEmpty(); y += 15) {
            // A long value can continue on the next page; its label is not repeated there.
            if (y > 770) next();
            // As many characters as fit into 515 points at size 10.
            int count = 1;
            while (count < rest.length() && font.getStringWidth(rest.substring(0, count + 1)) / 100 <= 515) count++;
            // count starts at 1, so each line takes at least one character even if that character
            // alone is wider than 515 points, and the loop always ends. getStringWidth gives units
            // of 1/1000 of the font size, so at size 10 dividing by 100 yields points: a width of
            // 51,500 units is exactly 515 points.
            text(font, 10, 40, y, rest.substring(0, count)); rest = rest.substring(count);
        }
        y += 10;
    }

    /**
     * An empty data URL adds nothing. Everything after the first comma is decoded as Base64; with
     * no comma, indexOf gives -1 and the whole string is decoded.
     */
    private void signature(String name, String dataUrl) throws IOException {
        if (dataUrl.isEmpty()) return;
        // Label and image stay on one page.
        if (y > 620) next();
        text(PDType1Font.HELVETICA_BOLD, 10, 36, y, name); y += 15;
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        PDImageXObject image;
        // Any failure to read the image becomes an IOException with a user message, which ends
        // createPdf.
        try { image = PDImageXObject.createFromByteArray(pdf, bytes, "signature.png"); } catch (Exception unreadable) { throw new IOException("Unterschrift ist nicht lesbar."); }
        // At most 85 high and 230 wide, keeping the aspect ratio.
        float aspect = image.getWidth() / (float) Math.max(1, image.getHeight()), height = Math.min(85f, 230f / aspect);
        // The lower edge is 842 - y - height, because drawImage takes the lower-left corner. A
        // 400×100 image has aspect 4, so height is min(85, 57.5) = 57.5 and width 230; a 200×100
        // image gets height 85 and width 170.
        canvas.drawImage(image, 40, 842 - y - height, aspect * height, height);
        y += Math.round(height) + 22;
    }

    /**
     * Returns a new temp file under cache/work-record-pdf. The font must be loaded before next(),
     * and the last page's stream must be closed before save.
     */
    public static File createPdf(Context context, JSONObject record) throws Exception {
        WorkRecordExport document = new WorkRecordExport(record);
        try {
            try (InputStream in = context.getAssets().open("fonts/NotoSans-Regular.ttf")) { document.font = PDType0Font.load(document.pdf, in); }
            document.next();
            String start = record.optString("start_time"), end = record.optString("end_time"), endDate = record.optString("end_date");
            // total_minutes from the record wins; only when it is absent is it computed from the
            // times, e.g. 08:00 to 17:00 with 30 minutes of break gives 510.
            int pause = record.optInt("break_minutes", 0), total = record.optInt("total_minutes", WorkTimeMath.calculateMinutes(start, end, pause));
            document.field("Dienstleistung", record.optString("service"));
            String object = record.optString("object_name"); if (object.isEmpty()) object = record.optString("category_name");
            document.field("Objekt", object);
            document.field("Datum", record.optString("service_date"));
            // The end date is printed only when it is set and differs from service_date, e.g.
            // "22:00 – 2024-01-02 06:00 Uhr" for a shift that ends on the next day.
            document.field("Dienstzeit", start + " – " + (endDate.isEmpty() || endDate.equals(record.optString("service_date")) ? "" : endDate + " ") + end + " Uhr");
            // 510 minutes print as "8:30 Std."; the minutes are zero-padded with Locale.ROOT, so
            // 485 prints as "8:05".
            document.field("Pause / Gesamt", pause + " Min. / " + total / 60 + ":" + String.format(Locale.ROOT, "%02d", total % 60) + " Std.");
            document.field("Erfasst von", record.optString("created_by_name"));
            document.signature("Unterschrift Einsatzleitung", record.optString("el_signature"));
            document.signature("Unterschrift Kunde / Auftraggeber", record.optString("customer_signature"));
            document.canvas.close();
            File directory = new File(context.getCacheDir(), "work-record-pdf");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("PDF-Verzeichnis ist nicht verfügbar.");
            File file = File.createTempFile("Arbeitsnachweis-", ".pdf", directory);
            // If saving fails, the half-written temp file is deleted before the error goes on.
            try (FileOutputStream out = new FileOutputStream(file)) { document.pdf.save(out); } catch (Exception error) { file.delete(); throw error; }
            return file;
        } finally { document.pdf.close(); }
    }

    /** Hands any PDF file to the system print dialog. */
    public static void print(Activity activity, File pdf) {
        // The print service can be absent; the user then gets a toast and nothing is printed.
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { UiKit.toast(activity, "Auf diesem Gerät ist kein Druckdienst verfügbar."); return; }
        manager.print(pdf.getName(), new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                // Layout only reports the document's name and type; the file is already laid out,
                // so the page count is left to the print system.
                if (cancel.isCanceled()) callback.onLayoutCancelled();
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                // Copies the stored PDF unchanged into the print spooler's descriptor, whatever
                // page ranges were asked for, and reports all pages as written.
                try (InputStream in = new FileInputStream(pdf); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[8192];
                    // Stops on end of stream or as soon as the print job is cancelled.
                    for (int n; (n = in.read(buffer)) > 0 && !cancel.isCanceled(); ) out.write(buffer, 0, n);
                    if (cancel.isCanceled()) callback.onWriteCancelled(); else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception error) { callback.onWriteFailed("PDF konnte nicht gedruckt werden."); }
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    public static void share(Context context, File file) {
        // The authority must match a FileProvider declared as package name plus ".fileprovider",
        // and the file must lie in a path that provider exposes.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The read grant lets the receiving app open the content URI without any storage
        // permission.
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Arbeitsnachweis teilen"));
    }

    /** Removes work record and handover PDFs older than a day. Cheap, and never throws. */
    public static void purgeExpiredExports(Context context) {
        // Both export folders share the one-day limit of MAX_AGE.
        purge(new File(context.getCacheDir(), "work-record-pdf"));
        purge(new File(context.getCacheDir(), "handover-pdf"));
    }

    /**
     * A missing or unreadable folder makes listFiles return null and ends here; subfolders are
     * skipped, and each file whose last change is more than 24 hours old is deleted. Any exception
     * is swallowed, so cleanup never disturbs its caller.
     */
    static void purge(File directory) {
        try {
            File[] files = directory.listFiles(); if (files == null) return;
            long now = System.currentTimeMillis();
            for (File file : files) if (file.isFile() && now - file.lastModified() > MAX_AGE) file.delete();
        } catch (Exception ignored) {}
    }
}
