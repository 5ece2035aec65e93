/*
 * Pulls the first usable value out of an NFC intent: the text of a well-known text record, or else
 * a record that maps to a URI. It returns an empty string when nothing qualifies. Message counts,
 * record counts and payload sizes are capped, and a record that throws while being parsed is
 * skipped.
 */
package de.tornera.mobile.v4;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PatrolNfcReader {
  private PatrolNfcReader() {}

  public static String extractValue(@Nullable Intent intent) {
    if (intent == null) return "";
    Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if (messages == null || messages.length > 32) return "";
    for (Parcelable message : messages) {
      if (!(message instanceof NdefMessage)) continue;
      NdefRecord[] records = ((NdefMessage) message).getRecords();
      if (records.length > 32) continue;
      for (NdefRecord record : records) {
        try {
          byte[] payload = record.getPayload(); if (payload.length > 2048) continue;
          if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            if (payload.length < 1) continue;
            // Status byte: bit 7 selects UTF-16, the low six bits hold the language code length.
            int pos = 1 + (payload[0] & 0x3f); if (pos >= payload.length) continue;
            return new String(payload, pos, payload.length - pos, (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
          }
          // toUri gives null for records without a URI meaning; URIs over 2048 characters are
          // skipped.
          Uri uri = record.toUri(); if (uri != null && uri.toString().length() <= 2048) return uri.toString();
        } catch (Exception ignored) {}
      }
    }
    return "";
  }
}
