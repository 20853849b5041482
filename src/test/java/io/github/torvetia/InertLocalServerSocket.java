package io.github.torvetia;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric has no abstract local sockets, so under this shadow a LocalServerSocket binds
 * nothing and accepts no one until it is closed. Tests of the HTTP transport use it for the
 * local-socket listener that ScriptMcp starts beside it.
 */
@Implements(LocalServerSocket.class)
public class InertLocalServerSocket {
    private final CountDownLatch closed = new CountDownLatch(1);

    @Implementation
    protected void __constructor__(String name) {
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        try {
            closed.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        throw new IOException("closed");
    }

    @Implementation
    protected void close() {
        closed.countDown();
    }
}
