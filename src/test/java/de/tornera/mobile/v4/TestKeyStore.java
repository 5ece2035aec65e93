/*
 * Registers a JCA provider named "AndroidKeyStore" that offers a KeyStore type and an AES
 * KeyGenerator, both backed by one static alias-to-key map. A generator initialised with a
 * KeyGenParameterSpec remembers that spec's alias, and generating a key stores it under that
 * alias. A later KeyStore.getInstance("AndroidKeyStore") lookup then finds the key by the same
 * alias. install has to run before code asks for these services. Because the map is static, keys
 * outlive every Store and Generator instance for as long as the class stays loaded.
 */
package de.tornera.mobile.v4;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the device's AndroidKeyStore, which Robolectric lacks: AES keys held in memory. */
final class TestKeyStore extends Provider {
    /**
     * Shared by Generator, which writes keys, and Store, which reads, replaces and deletes them.
     * As a ConcurrentHashMap it rejects null keys, so a put or get with a null alias throws
     * NullPointerException.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    static void install() {
        // Checks by name, so a provider already registered as "AndroidKeyStore" wins and repeated
        // calls add nothing. addProvider places the new provider after all existing ones.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new TestKeyStore());
    }

    private TestKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory key store for tests");
        // Overriding newInstance hands back a Store directly; the constructor parameter is
        // ignored, and the class name is only what the Service constructor requires.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        // Only the algorithm name "AES" is offered, so KeyGenerator.getInstance("AES",
        // "AndroidKeyStore") reaches Generator.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Any other spec type throws ClassCastException. Key size and purposes in the spec are
            // ignored; only the alias is kept.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        /**
         * Leaves alias unchanged: null on a fresh generator, so a later engineGenerateKey fails on
         * the map's null check.
         */
        @Override protected void engineInit(SecureRandom random) { }

        @Override protected void engineInit(int size, SecureRandom random) { }

        /**
         * Always 32 random bytes, a 256-bit AES key, which silently replaces any key already
         * stored under the alias.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        /**
         * The protection parameter is ignored; an unknown alias yields null rather than an
         * exception.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Reports the time of the call, not the time the key was stored.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Only SecretKey instances fit; other key types throw ClassCastException. The password and
         * chain are ignored.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the live key set, whose ConcurrentHashMap iterator tolerates concurrent
         * changes without failing.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Has no effect, but KeyStore still expects load to be called before other operations, so
         * callers must keep doing it.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
