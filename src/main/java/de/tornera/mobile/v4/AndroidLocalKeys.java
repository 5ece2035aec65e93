/*
 * Looks up an AES key in the Android Keystore by alias, and can create a 256-bit key for GCM
 * encryption and decryption with no padding when the alias is absent.
 */
package de.tornera.mobile.v4;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Centralizes Android Keystore access for local protected-storage operations. */
final class AndroidLocalKeys {
    /**
     * load(null) must run before the keystore is queried. An existing alias is returned whether or
     * not create is set. With create false and no alias, an IllegalStateException is thrown.
     */
    static SecretKey get(String alias, boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }
        if (!create) throw new IllegalStateException("Local encryption key currently unavailable.");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }
}
