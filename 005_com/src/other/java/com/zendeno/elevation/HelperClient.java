/*
 * Starts or reuses a Windows service that runs the helper executable, then talks to it over a
 * loopback socket by exchanging serialized objects. getInstance binds a server socket to a free
 * loopback port and launches the service with that port, elevated through UAC when needed. It then
 * waits for the helper to connect back, and sendRequest uses the resulting object streams for one
 * request and one reply at a time. One shared instance lives in a volatile static field, and on
 * non-Windows systems getInstance returns null because that field is only assigned on Windows.
 */
package com.zendeno.elevation;

import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.Win32Helper;
import com.zendeno.probe.SystemEnvironment;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HelperClient {
    /**
     * Seconds to wait for the helper to connect back; with no system property set, the accept
     * timeout is 120 × 1000 = 120000 ms.
     */
    private static final int helperTimeout = Integer.getInteger("zendeno.helperTimeout", 120);
    private static final int defaultTimeoutMillis = 5000;

    private static volatile HelperClient instance;

    private static final String serviceName = "ZendeNo Helper";

    private ObjectInputStream input;
    private ObjectOutputStream output;
    private volatile Socket socket;
    /**
     * Set only by disconnect, so sendRequest can tell a deliberate shutdown from a broken
     * connection.
     */
    private volatile boolean closed;

    private static final String helperDirName = "helper";

    public static boolean isConnected() {
        HelperClient current = instance;
        return current != null && current.isAlive();
    }

    /**
     * Marking the old client closed first makes a request still in flight on it return its
     * fallback instead of throwing.
     */
    public static void disconnect() {
        HelperClient current = instance;
        if (current != null) {
            current.markClosed();
        }
        instance = null;
    }

    public static synchronized HelperClient getInstance() throws IOException,
            NoElevationException, AccessDeniedException {
        if (SystemEnvironment.isWindows()) {
            // A new client is built when none exists or the previous socket was closed, for
            // example after a failed request.
            if (!isConnected()) {
                try {
                    instance = new HelperClient();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return instance;
    }

    private HelperClient() throws NoElevationException, IOException, AccessDeniedException,
                                  InterruptedException {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Port 0 lets the system pick a free port, which is passed to the helper as its only
            // argument.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            serverSocket.setSoTimeout(1000 * helperTimeout);

            this.socket = acceptConnection(serverSocket);
            if (this.socket == null)
                throw new IOException("Could not connect to service helper");
            // The output stream is created first so this side's stream header is sent before the
            // ObjectInputStream constructor blocks reading the peer's header.
            output = new ObjectOutputStream(socket.getOutputStream());
            input = new ObjectInputStream(socket.getInputStream());
        }
        finally {
            if (serverSocket != null) {
                try {
                    // Closing the server socket also releases the worker thread if it is still
                    // blocked in accept, because shutdownNow alone cannot interrupt accept.
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Socket acceptConnection(final ServerSocket serverSocket)
            throws NoElevationException, AccessDeniedException, InterruptedException, IOException {
        Socket socket = null;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            Future<Socket> future = submitAccept(serverSocket, executorService);
            Thread.interrupted(); // clear this thread's interrupt flag

            // Makes up to three start attempts. An IOException on the first two is swallowed and
            // the loop retries, while one on the third is rethrown.
            for (int i = 0; socket == null && i < 3; i++) {
                try {
                    // The result is STARTED only if the service was launched; it does not mean the
                    // helper has connected yet.
                    StartResult result = startHelper(String.valueOf(serverSocket.getLocalPort()));
                    if (result == StartResult.NO_ELEVATION) {
                        throw new NoElevationException();
                    }
                    if (result == StartResult.ACCESS_DENIED) {
                        throw new AccessDeniedException();
                    }
                    if (result == StartResult.STARTED) {
                        socket = awaitSocket(future);
                    }
                } catch (IOException e) {
                    if (i == 2) {
                        throw e;
                    }
                }
            }
        } finally {
            executorService.shutdownNow();
        }
        return socket;
    }

    private static Future<Socket> submitAccept(final ServerSocket serverSocket,
                                      ExecutorService executorService) throws InterruptedException {
        // The latch makes the caller wait until the worker thread is running the task, so accept
        // is about to be called before the helper is launched.
        final CountDownLatch latch = new CountDownLatch(1);
        Future<Socket> future = executorService.submit(new Callable<Socket>() {
            public Socket call() throws IOException {
                latch.countDown();
                return serverSocket.accept();
            }
        });
        latch.await();
        return future;
    }

    private static Socket awaitSocket(Future<Socket> future) throws InterruptedException, IOException {
        Socket socket = null;
        try {
            socket = future.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // An accept timeout is not an error here; it yields a null socket, which lets the
            // retry loop try again.
            if (cause instanceof SocketTimeoutException) {
                // timeout
            } else if (cause instanceof IOException) {
                throw (IOException) ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
        return socket;
    }

    private boolean isAlive() {
        final Socket s = socket;
        // A socket that has been closed, or never connected, counts as dead, so getInstance will
        // reconnect.
        return s != null && s.isConnected() && !s.isClosed();
    }
    private void markClosed() {
        closed = true;
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }

        // Clearing the field makes isAlive false from now on, even if close failed.
        socket = null;
    }

    private static StartResult startHelper(String port) throws IOException {
        File executable = getHelperExecutable();
        File normalizedExecutable = executable.getCanonicalFile();
        
        String name = serviceName;
        boolean install = false;
        try {
            int increments = 2;
            
            // Probes "ZendeNo Helper", then "ZendeNo Helper 2", "ZendeNo Helper 3", and so on. The
            // loop stops at the first service whose binary is this executable, or when the lookup
            // throws.
            while (true) {
            	// check whether the existing service runs this helper executable
	            File existingService = new File(stripQuotes(Win32Services.getServiceBinary(name)));
	            File existingCanonical = existingService.getCanonicalFile();
	            if (existingCanonical.equals(normalizedExecutable)) {
	            	break;
	            }
	            name = serviceName + " " + increments++;
            }
        } catch (Win32Services.ServiceException ex) {
            // Error 1060 from the lookup means the service is installed under the current name;
            // any other error code becomes an IOException.
            if (ex.getErrorCode() == 1060) {
                install = true;
            } else {
                throw new IOException("service exception", ex);
            }
        }
        return launchService(normalizedExecutable, name, port, install);
    }

    /**
     * Removes at most one leading and one trailing double quote, so "\"C:\\x\\jphelper.exe\""
     * becomes C:\x\jphelper.exe. Null passes through unchanged.
     */
    private static String stripQuotes(String s) {
        if (s != null) {
            if (s.startsWith("\"")) {
                s = s.substring(1);
            }
            if (s.endsWith("\"")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    private static StartResult launchService(File executable, String name, String port, boolean install) throws IOException {
        if (Win32Helper.isWindowsVistaOrLater() && !Win32Helper.isUacDisabled()) {
            // For example, an existing service named ZendeNo Helper 2 and port 51234 give:
            // /restart "ZendeNo Helper 2" 51234. The elevated helper then performs the service
            // work itself.
            String args = (install ? "/install-and-start " : "/restart ") + '"' + name + "\" " + port;
            // A false result from the elevated launch is reported as NO_ELEVATION, which
            // acceptConnection turns into NoElevationException.
            return Win32Helper.executeElevated(executable.getAbsolutePath(), args, executable.getParent(), 0)
                    ? StartResult.STARTED : StartResult.NO_ELEVATION;
        }

        try {
            if (install) {
                Win32Services.installService(name, name, executable.getAbsolutePath());
            }
            try {
                try {
                    // Stopping first means a running helper is restarted with the new port
                    // argument.
                    Win32Services.stopService(name);
                } catch (Win32Services.ServiceException ignored) {
                    // eat that (most likely "service not started" exception)
                }
                Win32Services.startService(name, new String[] { port });
            } catch (Win32Services.ServiceException ex) {
                if (ex.getErrorCode() != 1056) { // "an instance of the service is already running"
                    throw ex;
                }
            }
        } catch (Win32Services.ServiceException e) {
            // These error codes are reported as ACCESS_DENIED rather than an I/O failure, so
            // acceptConnection stops retrying.
            if (e.getErrorCode() == 5 || e.getErrorCode() == 1060 || e.getErrorCode() == 5000) {
                return StartResult.ACCESS_DENIED;
            } else {
                throw new IOException("service exception", e);
            }
        }

        return StartResult.STARTED;
    }

    enum StartResult {
        STARTED,
        ACCESS_DENIED,
        NO_ELEVATION,
    }

    /**
     * Synchronized because each request must be paired with its reply on the shared streams.
     */
    public synchronized <T> T sendRequest(RemoteRequest<T> remoteRequest) throws IOException,
            AccessDeniedException, NoElevationException {
        try {
            output.writeObject(remoteRequest);
            try {
                Object reply = input.readObject();
                // A Throwable reply is wrapped in RemoteException. Because that is an IOException,
                // the catch below also closes the socket.
                if (reply instanceof Throwable)
                    throw new RemoteException("remote", (Throwable) reply);
                return (T) reply;
            } catch (ClassNotFoundException e) {
                throw new IOException("error", e);
            }
        } catch (final SocketException ex) {
            // Any I/O failure drops the socket, so the next getInstance call creates a new
            // connection.
            closeSocket();
            if (!closed) {
                throw ex;
            }
            // Reached only after disconnect, where a socket error is expected and the request's
            // fallback value stands in for the reply.
            return remoteRequest.fallback();
        } catch (final IOException ex) {
            closeSocket();
            throw ex;
        }
    }

    public static File getHelperExecutable() {
        String moduleName = System.getProperty("exe4j.moduleName");
        File helperDirectory;
        // With module name C:\app\bin\app.exe, the result is C:\app\bin\helper\jphelper.exe. If
        // the module is already inside a helper directory, that directory is used as is.
        if (moduleName != null) {
            helperDirectory = new File(moduleName).getParentFile();
            if (!helperDirectory.getName().equals(helperDirName)) {
                helperDirectory = new File(helperDirectory, helperDirName);
            }
        } else {
            // Without the exe4j property, the path is resolved from the working directory as
            // dist/bin/helper/jphelper.exe.
            helperDirectory = new File(System.getProperty("user.dir"), "dist/bin/" + helperDirName);
        }
        return new File(helperDirectory, "jphelper.exe");
    }
}
