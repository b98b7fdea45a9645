// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class PrivateKeyUsageExtension {
    final sun.security.x509.PrivateKeyUsageExtension jdk;

    public PrivateKeyUsageExtension(java.util.Date from, java.util.Date to) throws java.io.IOException {
        jdk = new sun.security.x509.PrivateKeyUsageExtension(from, to);
    }
}
