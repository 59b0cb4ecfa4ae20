/*
 * Starts an elevated helper process and talks to it over a loopback TCP connection using Java
 * object streams. The client listens on an OS-chosen port, launches the helper elevated with that
 * port on its command line, and waits for the helper to connect back. Each invoke then writes one
 * RemoteTask and reads back its result or its thrown exception. One shared instance is created on
 * demand while the policy says elevation is needed, and is rebuilt once its socket is no longer
 * open.
 */
package com.zendeno.elevation;

import com.zendeno.policy.ElevationPolicy;
import com.zendeno.attach.Win32Helper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Helper client that is used to invoke a method in the elevated process over a TCP socket.
 */
public class ElevationClient {
    /**
     * Seconds to wait for the helper to connect back, read from the zendeno.helperTimeout system
     * property; the default is 120.
     */
    private final static int HELPER_TIMEOUT_SECONDS = Integer.getInteger("zendeno.helperTimeout", 120);

    private final static String HELPER_DIR_NAME = "helper";

    private static volatile ElevationClient instance;

    private ObjectInputStream input;
    private ObjectOutputStream output;
    private volatile Socket socket;
    /**
     * Set by shutdown, so that a socket failure in invoke afterwards counts as an expected close
     * and is answered with the task's fallback result.
     */
    private volatile boolean closed;

    public static boolean isActive() {
        ElevationClient clientCopy = instance;
        return clientCopy != null && clientCopy.isSocketOpen();
    }

    public static void shutdownInstance() {
        ElevationClient clientCopy = instance;
        if (clientCopy != null) {
            clientCopy.shutdown();
        }
        instance = null;
    }

    public static synchronized ElevationClient getInstance() throws IOException, ElevationFailedException, CancelledException {
        // When elevation is not needed, instance is returned unchanged, which may be null or a
        // client built earlier.
        if (ElevationPolicy.isElevationNeeded() && !isActive()) {
            try {
                instance = new ElevationClient();
            }
            catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return instance;
    }

    private ElevationClient() throws ElevationFailedException, IOException, CancelledException, InterruptedException {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            InetAddress address = InetAddress.getByName("127.0.0.1");
            serverSocket.bind(new InetSocketAddress(address, 0));
            serverSocket.setSoTimeout(1000 * HELPER_TIMEOUT_SECONDS);

            socket = acceptConnection(serverSocket);
            if (socket == null) {
                throw new IOException("Could not connect to service helper");
            }

            // Output is created first because the ObjectInputStream constructor blocks until it
            // reads the peer's stream header. HelperService creates its input first, so if both
            // sides created their input first, both would wait forever.
            output = new ObjectOutputStream(socket.getOutputStream());
            input = new ObjectInputStream(socket.getInputStream());
        }
        finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    private static Socket acceptConnection(ServerSocket serverSocket) throws ElevationFailedException, CancelledException, InterruptedException, IOException {
        ExecutorService service = Executors.newSingleThreadExecutor();
        try {
            Future<Socket> socketFuture = acceptAsync(serverSocket, service);
            Thread.interrupted(); // Clear interrupted state

            installService(String.valueOf(serverSocket.getLocalPort()));
            return awaitSocket(socketFuture);
        }
        finally {
            service.shutdownNow();
        }
    }

    private static Future<Socket> acceptAsync(ServerSocket serverSocket, ExecutorService service) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        Future<Socket> socketFuture = service.submit(() -> {
            latch.countDown();
            return serverSocket.accept();
        });
        // The latch only ensures that the accept task has started on the executor thread before
        // the helper is launched.
        latch.await();
        return socketFuture;
    }

    private static Socket awaitSocket(Future<Socket> future) throws InterruptedException, IOException {
        try {
            return future.get();
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A timed-out accept becomes null, which the constructor reports as a failed
            // connection. Other IOExceptions pass through, and anything else is wrapped in an
            // unchecked exception.
            if (cause instanceof SocketTimeoutException) {
                return null;
            }
            else if (cause instanceof IOException) {
                throw (IOException) e.getCause();
            }
            else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    private boolean isSocketOpen() {
        Socket socketCopy = socket;
        return socketCopy != null && socketCopy.isConnected() && !socketCopy.isClosed();
    }

    private void shutdown() {
        closed = true;
        disconnectSocket();
    }

    private void disconnectSocket() {
        Socket socketCopy = socket;
        if (socketCopy != null) {
            try {
                socketCopy.close();
            }
            catch (IOException ignored) {
            }
        }
        socket = null;
    }

    private static void installService(String port) throws IOException, CancelledException, ElevationFailedException {
        File helperFile = getHelperExecutable().getCanonicalFile();
        try {
            // The logging properties are handed on to the helper's JVM
            String commandLine = "/run-redirect " + HelperService.COPY_AND_INSTALL + " " + port;

            // zendeno.logServiceInstall becomes the helper's zendeno.logService. This JVM's own
            // zendeno.logService is forwarded as the pass-through property, each quoted as a
            // single -J-D argument.
            String logServiceInstallPropertyVal = System.getProperty("zendeno.logServiceInstall");
            if (logServiceInstallPropertyVal != null) {
                commandLine += " \"-J-D" + HelperService.LOG_SERVICE_PROPERTY + "=" + logServiceInstallPropertyVal + "\"";
            }

            String logServicePropertyVal = System.getProperty(HelperService.LOG_SERVICE_PROPERTY);
            if (logServicePropertyVal != null) {
                commandLine += " \"-J-D" + HelperService.LOG_PASS_THROUGH_PROPERTY + "=" + logServicePropertyVal + "\"";
            }

            int errorCode = Win32Helper.runElevated(helperFile.getAbsolutePath(),
                    commandLine,
                    helperFile.getParent(),
                    0);
            if (errorCode == 15) {
                throw new CancelledException();
            }
            else if (errorCode != 0) {
                throw new IOException("service helper installation error code " + errorCode);
            }
        }
        catch (Win32Helper.Win32InstallException e) {
            throw new ElevationFailedException();
        }
    }

    /**
     * Synchronized so that request and response pairs from different threads never interleave on
     * the shared streams. A Throwable read back is rethrown inside a RemoteException.
     * finish(input) runs only after a normal result, which matches the helper calling
     * finish(output) only on success.
     */
    public synchronized <T> T invoke(RemoteTask<T> task) throws IOException, CancelledException, ElevationFailedException {
        try {
            output.writeObject(task);

            try {
                Object rc = input.readObject();
                if (rc instanceof Throwable) {
                    throw new RemoteException("remote", (Throwable) rc);
                }
                task.finish(input);
                //noinspection unchecked
                return (T) rc;
            }
            catch (ClassNotFoundException e) {
                throw new IOException("error", e);
            }
        }
        catch (SocketException e) {
            // Any IO failure drops the socket, so isActive turns false and the next getInstance
            // builds a new client. After shutdown, a socket error returns fallbackResult instead
            // of throwing.
            disconnectSocket();
            if (closed) {
                return task.fallbackResult();
            }
            else {
                throw e;
            }
        }
        catch (IOException e) {
            disconnectSocket();
            throw e;
        }
    }

    public static File getHelperExecutable() {
        File baseDirectory;
        // When exe4j.moduleName is set, the helper lives in a directory named helper, either the
        // module's own directory or a child of it. Otherwise dist/bin/helper under the working
        // directory is used.
        String moduleName = System.getProperty("exe4j.moduleName");
        if (moduleName != null) {
            baseDirectory = new File(moduleName).getParentFile();
            if (!baseDirectory.getName().equals(HELPER_DIR_NAME)) {
                baseDirectory = new File(baseDirectory, HELPER_DIR_NAME);
            }
        }
        else {
            baseDirectory = new File(System.getProperty("user.dir"), "dist/bin/" + HELPER_DIR_NAME);
        }
        return new File(baseDirectory, "jphelper.exe");
    }
}
