// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Builds a JDK X509CertImpl from the info's JDK object and passes signing, encoding, verification,
 * printing and public-key lookup straight to it.
 */
public class X509CertImpl extends Certificate {
    private final sun.security.x509.X509CertImpl jdk;

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        jdk = new sun.security.x509.X509CertImpl(info.jdk);
    }

    public void sign(java.security.PrivateKey key, String algorithm) throws java.security.GeneralSecurityException {
        jdk.sign(key, algorithm);
    }

    @Override public byte[] getEncoded() throws CertificateEncodingException { return jdk.getEncoded(); }
    @Override public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException { jdk.verify(key); }
    @Override public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException { jdk.verify(key, provider); }
    @Override public String toString() { return jdk.toString(); }
    @Override public PublicKey getPublicKey() { return jdk.getPublicKey(); }
}
