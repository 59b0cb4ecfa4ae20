/*
 * Entry point of the helper process, which picks one of three modes from its arguments. It runs
 * HelperInstaller for copy-and-install, calls a loader class's main by reflection for
 * run-helper-tool, or connects back to the client's port and serves RemoteTasks. Unless the server
 * mode exits early for a missing port, every path ends by uninstalling the service if needed and
 * exiting with status 0.
 */
package com.zendeno.elevation;

import com.exe4j.runtime.WinLauncher;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.InProcessLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;

/**
 * This class is loaded when an elevation helper process is created.
 *
 * The main method will either run the installation from the "copy-and-install" parameters or run "run-helper-tool",
 * or it will run a loop reading commands sent over a TCP port.
 */
public class HelperService {
    public static final String COPY_AND_INSTALL = "copy-and-install";
    public static final String RUN_HELPER_TOOL = "run-helper-tool";

    private static File logFile;

    public static final boolean loggingEnabled;
    private static final Object logLock = new Object() {
    };

    public static final String LOG_SERVICE_PROPERTY = "zendeno.logService";
    public static final String LOG_PASS_THROUGH_PROPERTY = "zendeno.logServicePassThrough";

    static {
        // A value of true logs to the existing stdout. Any other value except false is taken as a
        // log file path, which main later installs as stdout and stderr.
        String propValue = System.getProperty(LOG_SERVICE_PROPERTY, "false");
        loggingEnabled = !propValue.equals("false");
        if (loggingEnabled && !propValue.equals("true")) {
            logFile = new File(propValue);
        }
        else {
            logFile = null;
        }
    }

    private static void logNativeLibraryDir() {
        File baseDir = InProcessLoader.initNativeLibraries();
        log("Initialized with native library directory " + baseDir);
    }

    private static void runServer(String[] args) throws IOException, ClassNotFoundException {
        log("Starting");
        log(Arrays.toString(args));

        // Without a port the process exits here with status 1, which skips the service
        // uninstallation in main.
        if (args.length < 1) {
            log("Need a port");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        log("Using port " + port);

        logNativeLibraryDir();
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
        log("Socket connected");

        serveCommands(socket);
    }

    /**
     * Read command objects from the socket until null is received.
     */
    private static void serveCommands(Socket socket) throws IOException, ClassNotFoundException {
        // Input is created before output, the reverse of ElevationClient, because each
        // ObjectInputStream constructor waits for the peer's header.
        ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
        ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
        log("Created streams");

        Object cmd = input.readObject();
        log("Read command " + cmd);

        // A null command ends the loop and closes the streams. A task's exception is written back
        // as the result object so the client can rethrow it, and finish(output) runs only after a
        // normal result.
        while (cmd != null) {
            try {
                RemoteTask<?> task = (RemoteTask<?>) cmd;
                Object result = task.execute();
                log("Returning result " + result);
                output.writeObject(result);
                task.finish(output);
            }
            catch (Throwable t) {
                log("Returning throwable " + t);
                logThrowable(t);
                output.writeObject(t);
            }

            cmd = input.readObject();
            log("Read command " + cmd);
        }

        input.close();
        output.close();
    }

    public static void log(String msg) {
        if (!loggingEnabled) {
            return;
        }
        // logLock keeps messages and stack traces from different threads from interleaving.
        synchronized (logLock) {
            System.out.println("[" + new Date() + "] " + msg);
            System.out.flush();
        }
    }

    public static void logThrowable(Throwable t) {
        if (!loggingEnabled) {
            return;
        }
        synchronized (logLock) {
            t.printStackTrace(System.out);
            System.out.flush();
        }
    }

    private static void uninstallServiceIfNeeded() {
        // Uninstalls only when running as a Windows service and the
        // zendeno.noServiceUninstallation property is not true. The service name comes from
        // exe4j.launchName, and a failure is only logged.
        if (!WinLauncher.isService() || Boolean.getBoolean("zendeno.noServiceUninstallation")) {
            return;
        }
        String serviceName = System.getProperty("exe4j.launchName");
        if (serviceName != null) {
            log("Uninstalling service " + serviceName);
            try {
                Win32Services.uninstallService(serviceName);
            }
            catch (Throwable t) {
                log("Service uninstallation error: " + t);
            }
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        try {
            // Redirecting before the dispatch sends all later log and logThrowable output to the
            // file; the stream flushes on each println.
            if (logFile != null) {
                try {
                    PrintStream stream = new PrintStream(new FileOutputStream(logFile), true);
                    System.setOut(stream);
                    System.setErr(stream);
                }
                catch (Throwable t) {
                    logThrowable(t);
                }
            }

            if (args.length == 2 && COPY_AND_INSTALL.equals(args[0])) {
                HelperInstaller.runHelper(args[1]);
            }
            else if (args.length > 1 && RUN_HELPER_TOOL.equals(args[0])) {
                // args[1] names a LoaderType constant, and the static main of its targetClass
                // receives the remaining arguments. They are wrapped in an Object array so that
                // the String array is passed as one argument rather than spread as varargs.
                AttachableVm.LoaderType loaderType = AttachableVm.LoaderType.valueOf(args[1]);
                Method m = loaderType.targetClass.getMethod("main", String[].class);
                String[] subArgs = Arrays.copyOfRange(args, 2, args.length);
                m.invoke(null, new Object[]{subArgs});
            }
            else {
                runServer(args);
            }
        }
        catch (Throwable t) {
            logThrowable(t);
        }

        uninstallServiceIfNeeded();
        // Exits with status 0 even after a failure was logged above, so the exit status does not
        // show caught errors.
        System.exit(0);
    }
}
