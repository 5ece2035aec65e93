package de.tornera.mobile.v4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * One encrypted JSON array per directory, company, user and key label. The file holds the IV
 * length, the IV and the AES/GCM ciphertext.
 */
public final class ScopedWorkRecordStorage {
    /** Guards every read and write. Never take SessionStore.LOCK while holding it. */
    public static final Object LOCK = new Object();

    /** Shaped like AndroidLocalKeys.get, so the method reference fits. */
    public interface Keys { SecretKey get(String alias, boolean create) throws Exception; }

    private final File directory, file;
    private final Keys keys;
    private final String alias;

    public ScopedWorkRecordStorage(File directory, String company, long userId, Keys keys, String keyLabel) {
        this.directory = directory; this.keys = keys; alias = keyLabel;
        // The name hashes label, company and user, so two labels or owners never share a file.
        file = new File(directory, sha256(keyLabel + "\n" + (company == null ? "" : company.trim().toUpperCase(Locale.ROOT)) + "\n" + userId) + ".enc");
    }

    /** A missing file reads as "[]" without touching the key. A file that can't be decrypted throws and stays as it is. */
    public String read() throws Exception {
        synchronized (LOCK) {
            if (!file.isFile()) return "[]";
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length < 2 || data[0] <= 0 || data.length < 1 + data[0]) throw new IOException("Lokale Daten sind beschädigt.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.get(alias, false), new GCMParameterSpec(128, data, 1, data[0]));
            return new String(cipher.doFinal(data, 1 + data[0], data.length - 1 - data[0]), StandardCharsets.UTF_8);
        }
    }

    public void write(String json) throws Exception {
        synchronized (LOCK) {
            // The Keystore key requires randomized encryption, so the cipher picks the IV.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.get(alias, true));
            byte[] iv = cipher.getIV(), sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Lokaler Speicher ist nicht verfügbar.");
            // The old file is replaced only by a complete new one.
            File temp = new File(directory, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(iv.length); out.write(iv); out.write(sealed); out.getFD().sync(); }
            catch (Exception error) { temp.delete(); throw error; }
            if (!temp.renameTo(file)) { temp.delete(); throw new IOException("Lokale Daten konnten nicht gespeichert werden."); }
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
