/*
 * Exposes a remote port as a local listening socket. openPort runs prepare, opens a server socket
 * and caches its local port until activate resets it. openTunnel accepts a single client from
 * SERVER_SOCKET_FACTORY, gets streams to the remote port from the Connector, and copies bytes both
 * ways on a cached thread pool until either direction ends. Each bridged connection has its own
 * latch, published in connectionLatch, which awaitConnection waits on.
 */
package com.welneria.ssh.tunnel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.common.SSHException;

import com.welneria.pipe.PipeServerSocketFactory;
import com.welneria.pipe.PipeSocketFactory;

public class TunnelServer implements Closeable {
    public static final String LOOPBACK_ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
    public static final String IPV6_LOOPBACK = "::1";
    public static final PipeSocketFactory SOCKET_FACTORY = new PipeSocketFactory();
    static final PipeServerSocketFactory SERVER_SOCKET_FACTORY = new PipeServerSocketFactory();
    private boolean keepOpen;
    protected int port;
    private volatile boolean active;
    private volatile boolean closed;
    protected volatile CountDownLatch connectionLatch;
    protected Connector connector;
    /**
     * A value of -1 means no socket is open. openPort stores the opened port here, and activate
     * resets it so the next openPort opens a new socket.
     */
    private int localPort = -1;

    public interface TunnelStreams extends Closeable {
        InputStream getInputStream();
        OutputStream getOutputStream();
    }

    public static interface Connector {
        TunnelStreams connect(int remotePort, boolean keepOpen) throws Exception;
    }

    public TunnelServer(int remotePort) {
        this.port = remotePort;
    }

    public synchronized final boolean isActive() {
        // Active only when activate has been called and the remote port is positive; for example,
        // port 0 stays inactive even after activate.
        return active && getPort() > 0;
    }

    public synchronized final void activate() {
        active = true;
        localPort = -1;
    }

    public synchronized final int openPort() throws IOException, TunnelException {
        // Each call clears closed and active. If a local port is already cached, it is returned
        // without reopening.
        closed = false;
        active = false;
        if (localPort == -1) {
            prepare();
            try {
                localPort = openServerSocket().getLocalPort();
            } catch (IOException | RuntimeException e) {
                // On failure the server is marked closed before the exception is rethrown.
                // localPort stays -1, so a later call tries again.
                try {
                    close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                throw e;
            }
        }
        return localPort;
    }

    protected ServerSocket openServerSocket() throws IOException {
        final Connector connector = this.connector;
        if (connector == null) {
            throw new NullPointerException();
        }
        return openTunnel(connector);
    }

    protected void prepare() throws IOException { }

    protected final ServerSocket openTunnel(Connector connector) throws IOException {
        final ServerSocket serverSocket = SERVER_SOCKET_FACTORY.createServerSocket();
        final CountDownLatch latch = new CountDownLatch(1);
        final ExecutorService executor = Executors.newCachedThreadPool();
        final ExecutorCompletionService<Void> copier = new ExecutorCompletionService<>(executor);
        copier.submit(() -> {
            Socket local = null;
            CountDownLatch connectionLatch = new CountDownLatch(1);
            try {
                latch.countDown();
                local = serverSocket.accept();
                
                // The connection latch is published only after connector.connect succeeds. The
                // streams are closed when the bridge ends.
                try (TunnelStreams streams = connector.connect(port, keepOpen)) {
                    TunnelServer.this.connectionLatch = connectionLatch;
                    final InputStream fromClientInput = local.getInputStream();
                    copier.submit(() -> {
                        copyStream(fromClientInput, streams.getOutputStream());
                        return null;
                    });
                    final OutputStream toClientOutput = local.getOutputStream();
                    copier.submit(() -> {
                        copyStream(streams.getInputStream(), toClientOutput);
                        return null;
                    });
                    // take returns the first copy task to finish, so one direction reaching end of
                    // stream or failing ends the whole connection. get rethrows a failure wrapped
                    // in ExecutionException.
                    copier.take().get();
                }
            } catch (Throwable t) {
                // Failures end the task without being rethrown. SSH and tunnel exceptions,
                // including ones unwrapped from ExecutionException, are not printed.
                if (t instanceof ExecutionException) {
                    t = t.getCause();
                }
                if (!(t instanceof SSHException)
                 && !(t instanceof TunnelException)) {
                    t.printStackTrace();
                }
                return null;
            }
            finally {
                try {
                    if (local != null) {
                        local.close();
                    }
                    // Unless activate was called, the end of the connection also marks the whole
                    // server closed. The latch is counted down last, so awaitConnection returns
                    // only after this cleanup.
                    if (!active) {
                        TunnelServer.this.close();
                    }
                    serverSocket.close();
                    executor.shutdown();
                }
                finally {
                    connectionLatch.countDown();
                }
            }
            return null;
        });
        try {
            // Waits at most 10 s for the accept task to start. On timeout or interruption, the
            // socket is returned anyway.
            latch.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return serverSocket;
    }

    public void onStopped() {
    }

    /**
     * Waits at most 20 s on the most recently published connection latch. Returns at once if no
     * latch has been published yet.
     */
    public final void awaitConnection() {
        final CountDownLatch latch = connectionLatch;
        if (latch != null) {
            try {
                latch.await(20000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final boolean isKeepOpen() {
        return keepOpen;
    }

    public final void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public final void setConnector(Connector connector) {
        this.connector = connector;
    }

    @Override
    public synchronized void close() {
        closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Uses a 256 KiB buffer. Each chunk is flushed immediately so data is not held back, and
        // the loop ends at end of stream.
        byte[] buf = new byte[0x40000];
        for (int count; (count = in.read(buf)) != -1;) {
            out.write(buf, 0, count);
            out.flush();
        }
    }
}
