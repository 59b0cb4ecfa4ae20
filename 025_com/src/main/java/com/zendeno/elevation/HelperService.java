/*
 * Runs as the helper process that HelperConnection launches. It reads a port from its arguments,
 * connects back to that loopback port, and executes each received RemoteCommand, writing back
 * either its result or the Throwable it raised. The loop ends when a null command is read or the
 * stream fails. The service may then uninstall itself, and the process exits with status 0.
 */
package com.zendeno.elevation;

import com.exe4j.runtime.WinLauncher;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.NativeLibraryLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

public class HelperService
{
    private static File logFile;
    public static final boolean loggingEnabled;
    private static final Object logLock = new Object() {};

    /**
     * Logging is off when the property is absent or "false". The value "true" logs to standard
     * output, and any other value is taken as a log file path.
     */
    static
    {
    		final String logDestination = System.getProperty("zendeno.logService", "false");
    		loggingEnabled = !logDestination.equals("false");
    		System.out.println(loggingEnabled + ", " + logDestination);
    		if (loggingEnabled && !logDestination.equals("true"))
    			logFile = new File(logDestination);
    		else
    			logFile = null;
    }

    private static void logNativeLibraryDirectory()
    {
        File nativeLibraryDirectory = NativeLibraryLocator.getNativeLibraryDirectory();
        log("Initialized with native library directory " + nativeLibraryDirectory);
    }

    private static void runService(String[] args) throws IOException, ClassNotFoundException
    {
        log("Starting");
        log(Arrays.toString(args));

        // The port must be the first argument; without it the process exits with status 1.
        if (args.length < 1)
        {
            log("Need a port");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);
        log("Using port " + port);

        logNativeLibraryDirectory();
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        log("Socket connected");
        handleCommands(socket);
    }

    private static void handleCommands(Socket socket) throws IOException, ClassNotFoundException
    {
        // The input stream is built first and blocks until the client's stream header arrives,
        // which matches the client building its output stream first.
        ObjectInputStream inputStream = new ObjectInputStream(socket.getInputStream());
        ObjectOutputStream outputStream = new ObjectOutputStream(socket.getOutputStream());

        log("Created streams");

        Object command = inputStream.readObject();

        log("Read command " + command);

        // Exactly one object is written back per command, which sendCommand relies on when it
        // reads one response after each write. A closed stream makes readObject throw instead of
        // returning null, which ends the loop through main's handler.
        while (command != null)
        {
            try
            {
                Object result = ((RemoteCommand)command).execute();

                log("Returning result " + result);
                outputStream.writeObject(result);
            }
            catch (Throwable t)
            {
                log("Returning throwable " + t);
                logThrowable(t);
                outputStream.writeObject(t);
            }
            command = inputStream.readObject();
            log("Read command " + command);
        }

        inputStream.close();
        outputStream.close();
    }

    public static void log(String message)
    {
    		if (!loggingEnabled)
    			return;

        synchronized (logLock)
        {
            System.out.println("[" + new Date() + "] " + message);
            System.out.flush();
        }
    }

    public static void logThrowable(Throwable t)
    {
    		if (!loggingEnabled)
    			return;

        synchronized (logLock)
        {
            t.printStackTrace(System.out);
            System.out.flush();
        }
    }

    /**
     * Removes the service entry under its launch name when running as a service, unless the
     * opt-out property is set. Errors are only logged.
     */
    private static void uninstallServiceIfNeeded()
    {
        if (WinLauncher.isService() && !Boolean.getBoolean("zendeno.noServiceUninstallation"))
        {
            String launchName = System.getProperty("exe4j.launchName");
            if (launchName != null)
            {
                log("Uninstalling service " + launchName);
                try
                {
                    Win32Services.uninstallService(launchName);
                }
                catch (Throwable t)
                {
                    log("Service uninstallation error: " + t);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException
    {
        try
        {
        			if (logFile != null)
        			{
        				try
        				{
        					// Both output streams are redirected with autoflush so log lines and
        					// stack traces go to the file. If that fails, logging continues on the
        					// old stream.
        					PrintStream printStream = new PrintStream(new FileOutputStream(logFile), true);
        					System.setOut(printStream);
        					System.setErr(printStream);
        				}
        				catch (Throwable t)
        				{
        					logThrowable(t);
        				}
        			}
            runService(args);
        }
        catch (Throwable t)
        {
            logThrowable(t);
        }
        // Runs after any failure too, since every Throwable from runService is caught and logged
        // above.
        uninstallServiceIfNeeded();
        System.exit(0);
    }
}
