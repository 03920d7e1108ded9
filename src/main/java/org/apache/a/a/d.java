/*
 * Manages one client TCP socket and its streams. a(String) resolves the host, creates a socket
 * from factory f, applies any configured buffer sizes and connects to port c_3 with connect
 * timeout h. a() then sets read timeout a and opens the streams. b() closes and nulls the socket
 * and streams, ignoring close errors.
 */
package org.apache.a.a;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class d {
    private static final SocketFactory k = SocketFactory.getDefault();
    private static final ServerSocketFactory l = ServerSocketFactory.getDefault();
    protected int h = 0;
    /**
     * -1 leaves the platform's default receive buffer size; j does the same for the send buffer.
     */
    int i = -1;
    int j = -1;
    protected Socket b = null;
    protected InputStream d_2 = null;
    protected OutputStream e = null;
    protected int a = 0;
    protected int c_3 = 0;
    protected SocketFactory f = d.k;
    protected ServerSocketFactory g_2 = d.l;

    private static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public void a() throws IOException {
        // A value of 0 in a makes reads block with no time limit.
        b.setSoTimeout(a);
        d_2 = b.getInputStream();
        e = b.getOutputStream();
    }

    public final void a(String host) throws IOException {
        int port = this.c_3;
        InetAddress address = InetAddress.getByName(host);
        b = f.createSocket();
        if (i != -1) {
            b.setReceiveBufferSize(i);
        }

        if (j != -1) {
            b.setSendBufferSize(j);
        }

        // With h at 0 the connect waits without a time limit.
        b.connect(new InetSocketAddress(address, port), h);
        a();
    }

    public final boolean a(Socket socket) {
        // b must be set; before connecting or after b() it is null and this throws
        // NullPointerException.
        return socket.getInetAddress().equals(b.getInetAddress());
    }

    public void b() {
        Socket socket = this.b;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        a(d_2);
        a(this.e);
        // Clearing b makes c() report false after disconnecting.
        this.b = null;
        d_2 = null;
        this.e = null;
    }

    public final boolean c() {
        return b == null ? false : b.isConnected();
    }

    public final void d() {
        c_3 = 21;
    }

    public final InetAddress e() {
        return b.getLocalAddress();
    }

    public final InetAddress f() {
        return b.getInetAddress();
    }
}
