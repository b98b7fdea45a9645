// Stand-in for sun-security-android's android.sun.misc.BASE64Encoder (not served by any registry):
// MIME base64 (64-character lines) through the JDK's java.util.Base64.
package android.sun.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder {
    public void encode(byte[] data, OutputStream out) throws IOException {
        out.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(data));
    }
}
