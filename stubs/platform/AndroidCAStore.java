// Stand-in for the platform's "AndroidCAStore" key store: the phone's trusted credentials, which Android
// registers at boot and Robolectric (the phone here) does not. This machine is the phone: load(null) reads
// the system roots from the folder in system property b3.cacerts.system and the user-added ones from
// b3.cacerts.user (defaults: the phone's own paths, absent here, so the store is empty). Aliases are
// "system:" / "user:" + the file's name; a certificate is parsed from its file (PEM or DER). Read-only.
package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidCAStore extends Provider {
    public AndroidCAStore() {
        super("AndroidCAStore", "1", "The phone's trusted credentials (stand-in)");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) { return new Spi(); }
        });
    }

    static final class Spi extends KeyStoreSpi {
        private final Map<String, File> files = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            files.clear();
            add("system:", System.getProperty("b3.cacerts.system", "/system/etc/security/cacerts"));
            add("user:", System.getProperty("b3.cacerts.user", "/data/misc/user/0/cacerts-added"));
        }

        private void add(String prefix, String folder) {
            File[] list = new File(folder).listFiles(File::isFile);
            if (list == null) return;
            Arrays.sort(list);
            for (File f : list) files.put(prefix + f.getName(), f);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            File f = files.get(alias);
            if (f == null) return null;
            try (InputStream in = new FileInputStream(f)) {
                return CertificateFactory.getInstance("X.509").generateCertificate(in);
            } catch (Exception e) {
                return null;
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(files.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return files.containsKey(alias); }
        @Override public int engineSize() { return files.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return files.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw readOnly(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw readOnly(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw readOnly(); }
        @Override public void engineDeleteEntry(String a) { throw readOnly(); }
        @Override public void engineStore(OutputStream s, char[] p) throws IOException { throw readOnly(); }

        private static UnsupportedOperationException readOnly() {
            return new UnsupportedOperationException("the phone's trusted credentials are read-only here");
        }
    }
}
