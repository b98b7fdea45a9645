// Stand-in for sun-security-android's android.sun.security.x509 (not served by any registry): a thin
// wrapper that hands the work to the JDK's own sun.security.x509 (javac needs --add-exports).
package android.sun.security.x509;

public class AlgorithmId {
    final sun.security.x509.AlgorithmId jdk;

    private AlgorithmId(sun.security.x509.AlgorithmId jdk) { this.jdk = jdk; }

    public static AlgorithmId get(String name) throws java.security.NoSuchAlgorithmException {
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(name));
    }
}
