// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class X500Name {
    final sun.security.x509.X500Name jdk;

    public X500Name(String dn) throws java.io.IOException { jdk = new sun.security.x509.X500Name(dn); }
}
