// Stand-in for the device's keystore ("AndroidKeyStore" provider), a host facility Robolectric
// lacks: keys live in memory only. The host's part (tests, the start) installs it, never the app.
package com.ralleren.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Offers KeyStore.AndroidKeyStore (in memory) and KeyGenerator.AES reading KeyGenParameterSpec. */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map for as long as this class stays loaded, unlike the
     * device's keystore, which keeps them across process restarts.
     */
    private static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /**
     * Adds the provider unless this class's one is there. Each Robolectric sandbox loads its own
     * copy of this class and of KeyGenParameterSpec, so another sandbox's provider is replaced.
     */
    public static void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed == null || installed.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** The key store: secret keys by alias, no certificates. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificates are not stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device's keystore is not written out");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Keys live in memory for the whole process, as on a device across loads.
        }
    }

    /** AES keys made by the JDK and stored under the spec's keystore alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES");
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
                // The result is a plain JDK key whose bytes can be read, unlike device keystore
                // keys, which give no encoded form. Only the spec's key size and alias are read,
                // so its purposes, block modes and authentication rules are not enforced as the
                // device's keystore would enforce them.
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }
}
