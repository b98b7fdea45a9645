// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class CertificateExtensions {
    final sun.security.x509.CertificateExtensions jdk = new sun.security.x509.CertificateExtensions();

    public void set(String name, Object extension) throws java.io.IOException {
        Object ext = extension instanceof SubjectKeyIdentifierExtension ? ((SubjectKeyIdentifierExtension) extension).jdk
                : extension instanceof PrivateKeyUsageExtension ? ((PrivateKeyUsageExtension) extension).jdk : extension;
        jdk.set(name, ext);
    }
}
