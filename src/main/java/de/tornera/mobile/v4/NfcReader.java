/*
 * Returns the first URL found in the NDEF messages of an NFC intent, or an empty string when none
 * is found.
 */
package de.tornera.mobile.v4;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Extracts a URL from the NDEF messages carried by an NFC intent. */
public final class NfcReader {
    private NfcReader() {}

    public static String extractUrl(Intent intent) {
        if (intent == null) return "";
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) return "";
        for (Parcelable item : messages) {
            if (!(item instanceof NdefMessage)) continue;
            for (NdefRecord record : ((NdefMessage) item).getRecords()) {
                try {
                    // For well-known URI records, the first payload byte indexes the prefix table
                    // and the rest is read as UTF-8, and codes beyond the table get no prefix.
                    // Other records use toUri, and a record that throws is skipped.
                    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                        byte[] payload = record.getPayload();
                        // Shorter payloads are passed over and the next record is checked.
                        if (payload.length >= 2) {
                            String[] prefixes = {"", "http://www.", "https://www.", "http://", "https://"};
                            int code = payload[0] & 0xFF;
                            return (code < prefixes.length ? prefixes[code] : "") + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
                        }
                    } else if (record.toUri() != null) return record.toUri().toString();
                } catch (Exception ignored) { /* inspect the next record */ }
            }
        }
        return "";
    }
}
