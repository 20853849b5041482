package io.github.torvetia;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Robolectric has no abstract local sockets. Under this shadow a LocalSocket to Chrome's
 * DevTools socket name reaches the loopback port a test's ChromeStandIn.DevTools listens on, and
 * its peer is this process, as Chrome's own server would be.
 */
@Implements(LocalSocket.class)
public class LoopbackLocalSocket {
    static volatile int port;
    Socket socket;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int type) {
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        if (!address.getName().startsWith("chrome_devtools_remote") || port == 0) {
            throw new IOException("no such socket: " + address.getName());
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    @Implementation
    protected Credentials getPeerCredentials() {
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) socket.close();
    }
}
