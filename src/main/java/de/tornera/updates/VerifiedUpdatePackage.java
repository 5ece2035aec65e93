/*
 * Fetches the update manifest and downloads the APK it names, strictly over HTTPS. open() rejects
 * non-https addresses, non-200 answers and redirects that end outside https. copy() streams the
 * body under a byte limit and can feed a SHA-256 digest at the same time. download() checks the
 * expected hash and size first, writes into a fresh folder of its own, compares length and hash,
 * and on any failure removes the file and folder through discard().
 */
package de.tornera.updates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * An update APK named by the update manifest. It is downloaded over HTTPS only and kept only when
 * its length and SHA-256 match what the manifest promised.
 */
public final class VerifiedUpdatePackage {
    /**
     * 256 KiB, the cap for the manifest text held in memory.
     */
    private static final long MAX_MANIFEST_BYTES = 256L * 1024L;
    /** Upper bound when the manifest gives no size. */
    private static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    /**
     * discard() removes a folder only when its name has this prefix, so it never deletes a folder
     * it did not create.
     */
    private static final String FOLDER_PREFIX = "zk-update-";
    private final String url;
    private final String sha256;
    private final long sizeBytes;

    /**
     * Nulls become empty strings. The hash is lowercased because hex() produces lowercase and the
     * two are compared with equals; a size of 0 means no size was given.
     */
    public VerifiedUpdatePackage(String url, String sha256, long sizeBytes) {
        this.url = url == null ? "" : url.trim();
        this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        this.sizeBytes = sizeBytes;
    }

    /** Returns the manifest's JSON text. */
    public static String fetchManifest(String url, String userAgent) throws Exception {
        HttpURLConnection connection = open(url, userAgent);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body goes to memory under the 256 KiB cap, with no digest, and is decoded as
            // UTF-8.
            copy(input, out, MAX_MANIFEST_BYTES, null);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads into a folder of its own under cacheDir and returns the verified APK. */
    public File download(File cacheDir, String userAgent) throws Exception {
        // A SHA-256 value is 32 bytes, so exactly 64 lowercase hex characters; an empty or
        // uppercase-only malformed value fails before any network access.
        if (!sha256.matches("[0-9a-f]{64}")) throw new Exception("Die Prüfsumme des Updates fehlt oder ist ungültig.");
        // Negative sizes and anything over 256 MiB are refused; 0 passes and falls back to
        // MAX_APK_BYTES as the limit.
        if (sizeBytes < 0 || sizeBytes > MAX_APK_BYTES) throw new Exception("Die Größe des Updates ist ungültig.");
        HttpURLConnection connection = open(url, userAgent);
        File apk = null;
        try {
            // Each call gets a new unique folder, so two downloads never write to the same APK
            // path.
            apk = new File(Files.createTempDirectory(cacheDir.toPath(), FOLDER_PREFIX).toFile(), "zeitkommando-update.apk");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                // A known size is itself the limit, so a body even one byte longer fails while it
                // is still streaming.
                total = copy(input, output, sizeBytes > 0 ? sizeBytes : MAX_APK_BYTES, digest);
            }
            // A body shorter than promised fails here, since copy only catches bodies that are too
            // long.
            if (sizeBytes > 0 && total != sizeBytes) throw new Exception("Das Update wurde unvollständig geladen.");
            if (!hex(digest.digest()).equals(sha256)) throw new Exception("Die Prüfsumme des Updates stimmt nicht.");
            return apk;
        } catch (IOException networkError) {
            discard(apk);
            throw new Exception("Die Verbindung zum Update-Server ist abgebrochen.", networkError);
        } catch (Exception refused) {
            discard(apk);
            throw refused;
        } finally {
            // Runs after success too; the returned file stays on disk.
            connection.disconnect();
        }
    }

    /** Deletes the APK and the folder download made for it. */
    public static void discard(File apk) {
        // apk is null when creating the folder failed before the file was named.
        if (apk == null) return;
        apk.delete();
        File folder = apk.getParentFile();
        // File.delete on a folder works only when it is empty, which it is once the APK is gone.
        if (folder != null && folder.getName().startsWith(FOLDER_PREFIX)) folder.delete();
    }

    private static HttpURLConnection open(String url, String userAgent) throws Exception {
        // Checked before any connection is made.
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("https://")) {
            throw new Exception("Die Update-Adresse ist ungültig.");
        }
        HttpURLConnection connection;
        int status;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // HttpURLConnection follows redirects only within the same scheme, so https stays.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", userAgent);
            // getResponseCode sends the request and follows any redirects, so status and getURL
            // describe the final answer.
            status = connection.getResponseCode();
        } catch (IOException networkError) {
            throw new Exception("Der Update-Server ist nicht erreichbar.", networkError);
        }
        // getURL is the address after redirects; a final address that is not https is refused just
        // as a non-200 status is.
        if (status != HttpURLConnection.HTTP_OK || !"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
            // The caller never receives this connection, so it is closed here.
            connection.disconnect();
            throw new Exception("Der Update-Server antwortete mit Status " + status + ".");
        }
        return connection;
    }

    /** Copies and fails once more than limit bytes arrive; feeds digest when given. */
    private static long copy(InputStream input, OutputStream output, long limit, MessageDigest digest) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            // The limit is checked before writing, so with a limit of 1000 and two 600-byte reads
            // the second chunk is never hashed or written.
            if (total > limit) throw new Exception("Das Update ist größer als erwartet.");
            if (digest != null) digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        return total;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and each byte
        // gives exactly two characters.
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }
}
