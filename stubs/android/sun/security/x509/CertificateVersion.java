// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class CertificateVersion {
    final sun.security.x509.CertificateVersion jdk;

    public CertificateVersion(int version) throws java.io.IOException { jdk = new sun.security.x509.CertificateVersion(version); }
}
