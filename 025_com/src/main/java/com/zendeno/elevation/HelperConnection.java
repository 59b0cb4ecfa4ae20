/*
 * Opens and keeps one object-stream channel to an elevated helper process on Windows. The client
 * listens on a loopback port and finds or installs a service for the helper executable. It
 * launches that service with the port, through an elevated launch when UAC is active and through
 * direct service calls otherwise, then waits for the helper to connect back. The static instance
 * is reused while its socket stays open, and getInstance recreates it otherwise. sendCommand then
 * exchanges one serialized command for one serialized response until shutdown closes the socket.
 */
package com.zendeno.elevation;

import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.Win32Helper;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;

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

public class HelperConnection
{
    /**
     * Seconds the listener waits for the helper to connect. The system property overrides the
     * default of 120, which gives a 120000 ms accept timeout.
     */
    private static final int timeoutSeconds = Integer.getInteger("zendeno.helperTimeout", 120);
    private static final int defaultTimeoutMillis = 5000;
    private static volatile HelperConnection instance;

    private static final String serviceName = "ZendeNo Helper";

    private ObjectInputStream input;
    private ObjectOutputStream output;
    private volatile Socket socket;
    /**
     * Set by terminate before the socket is closed, so sendCommand can tell a deliberate shutdown
     * from a lost connection.
     */
    private volatile boolean closed;

    private static final String helperDirName = "helper";

    public static boolean isConnected()
    {
        HelperConnection instance = HelperConnection.instance;
        return instance != null && instance.isSocketOpen();
    }

    /**
     * Not synchronized with getInstance. It marks the current instance closed, closes its socket
     * and drops the reference, so the next getInstance builds a new connection.
     */
    public static void shutdown()
    {
        HelperConnection instance = HelperConnection.instance;
        if (instance != null)
            instance.terminate();
        HelperConnection.instance = null;
    }

    /**
     * Reconnects only on Windows and only when the held instance has no open socket. Elsewhere it
     * returns the field as it stands, which only the Windows branch assigns and shutdown clears.
     */
    public static synchronized HelperConnection getInstance() throws IOException, NoElevationException, AccessDeniedException
    {
        if (AgentEnvironment.isWindows() && !isConnected())
        {
            try
            {
                instance = new HelperConnection();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        }
        return instance;
    }

    private HelperConnection() throws NoElevationException, IOException, AccessDeniedException, InterruptedException
    {
        ServerSocket listener = null;
        try
        {
            listener = new ServerSocket();
            // Port 0 lets the system pick a free loopback port, whose number is passed to the
            // helper so it can connect back.
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            listener.setSoTimeout(1000*timeoutSeconds);

            socket = connectToService(listener);
            if (socket == null)
                throw new IOException("Could not connect to service helper");

            // The output stream is built first so its header goes out before this side blocks
            // reading the helper's header. The helper builds its input stream first, and reversing
            // both orders would leave each side waiting for the other.
            output = new ObjectOutputStream(socket.getOutputStream());
            input = new ObjectInputStream(socket.getInputStream());
        }
        finally
        {
            // Closing the listener also ends a pending accept in the worker thread, which
            // shutdownNow alone may not interrupt.
            if (listener != null)
            {
                try
                {
                    listener.close();
                }
                catch (IOException ignored) {}
            }
        }
    }

    /**
     * Makes up to three attempts. NO_ELEVATION and ACCESS_DENIED end it at once with their
     * exceptions. An IOException is swallowed on the first two attempts and rethrown on the third,
     * and a timed-out accept leaves socket null for another try. Returns null if no attempt yields
     * a socket.
     */
    private static Socket connectToService(final ServerSocket listener) throws NoElevationException, AccessDeniedException, InterruptedException, IOException
    {
        Socket socket = null;

        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        try
        {
            Future<Socket> future = startAccepting(listener, executorService);

            // A pending interrupt would make the later future.get throw at once, so it is cleared
            // before the helper is launched.
            Thread.interrupted(); // clear interrupted flag

            for (int i = 0; socket == null && i < 3; i++)
            {
                try
                {
                    ElevationResult result = elevateAndStart(String.valueOf(listener.getLocalPort()));
                    if (result == ElevationResult.NO_ELEVATION)
                        throw new NoElevationException();

                    if (result == ElevationResult.ACCESS_DENIED)
                        throw new AccessDeniedException();

                    if (result == ElevationResult.STARTED)
                        socket = awaitSocket(future);
                }
                catch (IOException e)
                {
                    if (i == 2)
                        throw e;
                }
            }
        }
        finally
        {
            executorService.shutdownNow();
        }

        return socket;
    }

    /**
     * The latch makes the caller wait until the worker thread has begun the accepting task, so the
     * helper is not launched before anything listens on the port.
     */
    private static Future<Socket> startAccepting(final ServerSocket listener, ExecutorService executorService) throws InterruptedException
    {
        final CountDownLatch latch = new CountDownLatch(1);
        final Future<Socket> future = executorService.submit(new Callable<Socket>()
        {
            @Override
            public Socket call() throws Exception
            {
                latch.countDown();
                return listener.accept();
            }
        });
        latch.await();
        return future;
    }

    /**
     * A SocketTimeoutException from accept maps to null, other IOExceptions are rethrown
     * unwrapped, and anything else is wrapped in a RuntimeException.
     */
    private static Socket awaitSocket(Future<Socket> future) throws InterruptedException, IOException
    {
        try
        {
            return future.get();
        }
        catch (ExecutionException e1)
        {
            Throwable cause = e1.getCause();
            if (cause instanceof SocketTimeoutException)
                return null;
            else if (cause instanceof IOException)
                throw (IOException)e1.getCause();
            else
                throw new RuntimeException(e1.getCause());
        }
    }

    private boolean isSocketOpen()
    {
        Socket socket = this.socket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private void terminate()
    {
        closed = true;
        closeSocket();
    }

    private void closeSocket()
    {
        Socket socket = this.socket;
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                //ignored
            }
        }
        // Clearing the field makes isConnected report false, so the next getInstance opens a new
        // connection.
        this.socket = null;
    }

    /**
     * Finds the service whose binary is this helper executable by trying the base name, then the
     * base name followed by 2, 3 and so on. For example, if the base service points elsewhere and
     * the name ending in 2 does not exist, the helper is set up under the name ending in 2. A
     * service error other than 1060 becomes an IOException.
     */
    private static ElevationResult elevateAndStart(String portString) throws IOException
    {
        File exe = getHelperExecutable().getCanonicalFile();
        String name = serviceName;

        try
        {
            File serviceBinary = new File(stripQuotes(Win32Services.getServiceBinary(name))).getCanonicalFile();

            // look for a numbered service that points to this executable
            int counter = 2;
            while (!serviceBinary.equals(exe))
            {
                name = serviceName + " " + (counter++);
                serviceBinary = new File(stripQuotes(Win32Services.getServiceBinary(name))).getCanonicalFile();
            }
        }
        catch (Win32Services.ServiceException e)
        {
            // 1060: service does not exist
            if (e.getErrorCode() != 1060)
                throw new IOException("service exception", e);

            return launchHelper(exe, name, portString, true);
        }

        return launchHelper(exe, name, portString, false);
    }

    /**
     * Removes one leading and one trailing double quote, so a quoted service path yields the bare
     * path. Null is returned unchanged.
     */
    private static String stripQuotes(String s)
    {
        if (s != null)
        {
            if (s.startsWith("\""))
                s = s.substring(1);
            if (s.endsWith("\""))
                s = s.substring(0, s.length()-1);
        }
        return s;
    }

    private static ElevationResult launchHelper(File exe, String name, String portString, boolean isNew) throws IOException
    {
        // With UAC active, the executable itself is run elevated and performs the install or
        // restart. The success flag alone decides between STARTED and NO_ELEVATION.
        if (Win32Helper.isVistaOrLater() && !Win32Helper.isUacDisabled())
        {
            String params = isNew ? "/install-and-start " : "/restart ";
            // Produces arguments such as /restart "name 2" 51234, with the name quoted because
            // numbered names contain a space.
            params += "\"" + name + "\" " + portString;
            boolean success = Win32Helper.executeElevated(exe.getAbsolutePath(), params, exe.getParent(), 0);
            return success ? ElevationResult.STARTED : ElevationResult.NO_ELEVATION;
        }
        else
        {
            try
            {
                if (isNew)
                    Win32Services.installService(name, name, exe.getAbsolutePath());

                try
                {
                    // The service is stopped first so that starting it passes the new port. A stop
                    // failure, such as for a service that is not running, is ignored.
                    Win32Services.stopService(name);
                }
                catch (Win32Services.ServiceException e)
                {
                    //ignored
                }

                try
                {
                    Win32Services.startService(name, new String[] {portString});
                }
                catch (Win32Services.ServiceException e)
                {
                    // 1056: service already running
                    if (e.getErrorCode() != 1056)
                        throw e;
                }
            }
            catch (Win32Services.ServiceException e)
            {
                // 5: access denied, 1060: service does not exist
                if (e.getErrorCode() == 5
                        || e.getErrorCode() == 1060
                        || e.getErrorCode() == 5000)
                    return ElevationResult.ACCESS_DENIED;

                throw new IOException("service exception", e);
            }

            return ElevationResult.STARTED;
        }
    }

    /**
     * Synchronized so each written command is paired with the next response read from the shared
     * streams. A Throwable sent back by the helper is wrapped in a RemoteException. Since that is
     * an IOException, it also reaches the IOException handler, which closes the socket.
     */
    public synchronized <T> T sendCommand(RemoteCommand<T> command) throws IOException, AccessDeniedException, NoElevationException
    {
        try
        {
            output.writeObject(command);
            try
            {
                Object response = input.readObject();
                if (response instanceof Throwable)
                    throw new RemoteException("remote", (Throwable)response);
                else
                    return (T)response;
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException("error", e);
            }
        }
        catch (SocketException e)
        {
            // A SocketException after terminate means the connection was closed on purpose, so the
            // command's fallback value is returned instead of the error.
            closeSocket();
            if (!closed)
                throw e;

            return command.fallback();
        }
        catch (IOException e)
        {
            closeSocket();
            throw e;
        }
    }

    /**
     * Uses the directory of the launched module when that system property is set, appending the
     * helper directory unless the module already lives in it. For example, a module in bin
     * resolves to bin/helper/jphelper.exe. Without the property it falls back to dist/bin/helper
     * under the working directory.
     */
    public static File getHelperExecutable()
    {
        File helperDirectory;
        String installModuleName = System.getProperty("exe4j.moduleName");
        if (installModuleName != null)
        {
            helperDirectory = new File(installModuleName).getParentFile();
            if (!helperDirectory.getName().equals(helperDirName))
                helperDirectory = new File(helperDirectory, helperDirName);
        }
        else
        {
            helperDirectory = new File(System.getProperty("user.dir"), "dist/bin/" + helperDirName);
        }

        return new File(helperDirectory, "jphelper.exe");
    }

    enum ElevationResult
    {
        STARTED,
        ACCESS_DENIED,
        NO_ELEVATION;
    }
}
