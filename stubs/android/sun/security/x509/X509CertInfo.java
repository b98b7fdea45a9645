// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class X509CertInfo {
    final sun.security.x509.X509CertInfo jdk = new sun.security.x509.X509CertInfo();

    /** Passes each attribute on in the form the JDK takes (on Java 17 subject and issuer are X500Names). */
    public void set(String name, Object value) throws java.security.cert.CertificateException, java.io.IOException {
        Object v;
        if (value instanceof CertificateSubjectName) v = ((CertificateSubjectName) value).name.jdk;
        else if (value instanceof CertificateIssuerName) v = ((CertificateIssuerName) value).name.jdk;
        else if (value instanceof CertificateVersion) v = ((CertificateVersion) value).jdk;
        else if (value instanceof CertificateSerialNumber) v = ((CertificateSerialNumber) value).jdk;
        else if (value instanceof CertificateAlgorithmId) v = ((CertificateAlgorithmId) value).jdk;
        else if (value instanceof CertificateX509Key) v = ((CertificateX509Key) value).jdk;
        else if (value instanceof CertificateValidity) v = ((CertificateValidity) value).jdk;
        else if (value instanceof CertificateExtensions) v = ((CertificateExtensions) value).jdk;
        else v = value;
        jdk.set(name, v);
    }
}
