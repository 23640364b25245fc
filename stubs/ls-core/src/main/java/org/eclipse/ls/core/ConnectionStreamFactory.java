// Stand-in for org.eclipse.ls.core's stdio streams: hands out the process' stdin and stdout for the
// protocol and sends any stray print to stdout to stderr instead.
package org.eclipse.ls.core;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionStreamFactory {

    private final InputStream in = new FileInputStream(FileDescriptor.in);
    private final OutputStream out = new FileOutputStream(FileDescriptor.out);

    public ConnectionStreamFactory() {
        System.setOut(System.err);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
