/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: a java.security.Provider
 * of that name whose KeyStore keeps secret-key entries in memory for the life of the JVM.
 * The host's part (the tests and the example) registers it with install() and removes it with
 * uninstall().
 */
package devicekeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        // Only the KeyStore service is registered here, whereas Android's provider also offers
        // KeyGenerator and other services under this name.
        put("KeyStore." + NAME, Spi.class.getName());
    }

    public static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
    }

    public static final class Spi extends KeyStoreSpi {
        /**
         * Accepts any stream here, whereas Android's keystore throws unless the stream is null.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) {
            // Stores the entry as given and ignores protParam, whereas Android's keystore requires
            // a KeyProtection to import a secret key and hands back keys whose getEncoded is null.
            ENTRIES.put(alias, entry);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
    }
}
