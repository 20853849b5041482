package io.github.torvetia;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Robolectric has no abstract local sockets. Under this shadow a LocalServerSocket listens on a
 * loopback TCP port instead, as `adb forward tcp:PORT localabstract:NAME` would expose it, and
 * each connection it accepts is a LocalSocket (LoopbackLocalSocket) over that TCP connection.
 */
@Implements(LocalServerSocket.class)
public class ForwardedLocalServerSocket {
    static volatile int port;
    private ServerSocket server;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((LoopbackLocalSocket) Shadow.extract(socket)).socket = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
