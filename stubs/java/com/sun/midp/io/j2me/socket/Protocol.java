// Stand-in for the MIDP implementation's socket connection, over java.net.Socket.
package com.sun.midp.io.j2me.socket;

import com.sun.midp.security.SecurityToken;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Protocol {
    private Socket socket;

    /** Opens "//host:port"; the token, mode and timeouts flag are taken as given. */
    public void openPrim(SecurityToken token, String name, int mode, boolean timeouts)
            throws IOException {
        int colon = name.lastIndexOf(':');
        socket = new Socket(name.substring(2, colon), Integer.parseInt(name.substring(colon + 1)));
    }

    /** Option 0 (DELAY) turns Nagle's algorithm off when non-zero. */
    public void setSocketOption(byte option, int value) throws IOException {
        // Options other than DELAY are silently ignored here, whereas the MIDP socket connection
        // also applies LINGER, KEEPALIVE, RCVBUF and SNDBUF.
        if (option == 0) {
            socket.setTcpNoDelay(value != 0);
        }
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    /** Closing this stream shuts only the output down, so events still come in. */
    public OutputStream openOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                if (!socket.isOutputShutdown()) {
                    flush();
                    socket.shutdownOutput();
                }
            }
        };
    }

    public void close() throws IOException {
        socket.close();
    }
}
