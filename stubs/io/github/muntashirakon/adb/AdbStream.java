// Stand-in for libadb-android's AdbStream: one shell service on the stand-in phone (this machine),
// i.e. a running `sh -c` process whose standard output is the stream. See AbsAdbConnectionManager.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.InputStream;

public class AdbStream implements Closeable {
    private final Process process;

    AdbStream(Process process) { this.process = process; }

    public InputStream openInputStream() { return process.getInputStream(); }

    @Override
    public void close() { process.destroy(); }
}
