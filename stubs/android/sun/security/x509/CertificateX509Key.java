// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class CertificateX509Key {
    final sun.security.x509.CertificateX509Key jdk;

    public CertificateX509Key(java.security.PublicKey key) { jdk = new sun.security.x509.CertificateX509Key(key); }
}
