// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class SubjectKeyIdentifierExtension {
    final sun.security.x509.SubjectKeyIdentifierExtension jdk;

    public SubjectKeyIdentifierExtension(byte[] keyId) throws java.io.IOException {
        jdk = new sun.security.x509.SubjectKeyIdentifierExtension(keyId);
    }
}
