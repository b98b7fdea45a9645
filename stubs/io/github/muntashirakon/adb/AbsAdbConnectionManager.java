// Stand-in for libadb-android's AbsAdbConnectionManager (the library is not served by any registry,
// and the phone's adbd is a device). In this stand-in THIS MACHINE IS THE PHONE:
//  - the phone's "Pair device with pairing code" dialog is the system property b3.adb.pairing = "PORT:CODE";
//  - pair() succeeds only for a loopback host with that port and code; the phone then trusts this
//    client's key (kept in the system property b3.adb.trusted, the phone's list of paired keys);
//  - autoConnect() connects only with a trusted key; openStream("shell:CMD") runs `sh -c CMD` here
//    and streams its standard output (b3.adb.path, if set, goes first on the shell's PATH).
package io.github.muntashirakon.adb;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager {
    private static final String PAIRING = "b3.adb.pairing";
    private static final String TRUSTED = "b3.adb.trusted";
    private volatile boolean connected;

    public abstract PrivateKey getPrivateKey();
    public abstract Certificate getCertificate();
    public abstract String getDeviceName();

    public void setApi(int api) {}
    public void setTimeout(long timeout, TimeUnit unit) {}

    public boolean isConnected() { return connected; }

    public boolean autoConnect(Context context, long timeoutMillis) throws Exception {
        connected = trusted().contains(keyId());
        return connected;
    }

    public boolean pair(String host, int port, String pairingCode) throws Exception {
        String dialog = System.getProperty(PAIRING, "");
        int colon = dialog.indexOf(':');
        if (!InetAddress.getByName(host).isLoopbackAddress() || colon < 0
                || !dialog.substring(0, colon).equals(String.valueOf(port))) {
            throw new ConnectException("Connection refused: " + host + ":" + port);
        }
        if (pairingCode.isEmpty() || !dialog.substring(colon + 1).equals(pairingCode)) return false;
        String id = keyId();
        if (!trusted().contains(id)) System.setProperty(TRUSTED, (System.getProperty(TRUSTED, "") + " " + id).trim());
        return true;
    }

    public AdbStream openStream(String destination) throws IOException {
        if (!connected) throw new IOException("Not connected to adbd");
        if (!destination.startsWith("shell:")) throw new IOException("Unsupported service: " + destination);
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", destination.substring(6))
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        String extra = System.getProperty("b3.adb.path");
        if (extra != null) pb.environment().merge("PATH", extra, (old, add) -> add + ":" + old);
        return new AdbStream(pb.start());
    }

    public void disconnect() { connected = false; }

    private java.util.List<String> trusted() {
        return Arrays.asList(System.getProperty(TRUSTED, "").split(" "));
    }

    private String keyId() throws Exception {
        byte[] key = getCertificate().getPublicKey().getEncoded();
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key));
    }
}
