// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.Win32Services (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.Util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows services through the sc.exe tool. On other platforms every call fails with a
 * ServiceException.
 */
public class Win32Services {

    private Win32Services() {
    }

    public static class ServiceException extends Exception {
        private static final long serialVersionUID = 1L;

        private final int errorCode;

        public ServiceException(String message) {
            this(message, 0);
        }

        public ServiceException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        /** The Win32 error code that sc reported as its exit code, 0 where none is known. */
        public int getErrorCode() {
            return errorCode;
        }
    }

    private static String sc(String... arguments) throws ServiceException {
        if (!Util.isWindows()) {
            throw new ServiceException("Windows services are not available on this platform");
        }
        List<String> command = new ArrayList<>();
        command.add("sc");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new ServiceException("sc " + String.join(" ", arguments) + " failed (" + exitCode + "): " + output.trim(), exitCode);
            }
            return output;
        } catch (IOException e) {
            throw new ServiceException("could not run sc: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("interrupted");
        }
    }

    /**
     * The command line of the installed service's executable.
     */
    public static String getServiceBinary(String serviceName) throws ServiceException {
        for (String line : sc("qc", serviceName, "8192").lines().toList()) {
            String trimmed = line.trim();
            if (trimmed.startsWith("BINARY_PATH_NAME")) {
                return trimmed.substring(trimmed.indexOf(':') + 1).trim();
            }
        }
        throw new ServiceException("no executable known for service " + serviceName);
    }

    public static boolean isRunning(String serviceName) throws ServiceException {
        for (String line : sc("query", serviceName).lines().toList()) {
            String trimmed = line.trim();
            if (trimmed.startsWith("STATE")) {
                return trimmed.contains("RUNNING");
            }
        }
        return false;
    }

    /**
     * Installs a service that starts automatically with the given executable.
     */
    public static void installService(String serviceName, String displayName, String executable) throws ServiceException {
        sc("create", serviceName, "binPath=", "\"" + executable + "\"", "DisplayName=", displayName, "start=", "auto");
    }

    public static void uninstallService(String serviceName) throws ServiceException {
        sc("delete", serviceName);
    }

    public static void startService(String serviceName) throws ServiceException {
        sc("start", serviceName);
    }

    public static void startService(String serviceName, String[] arguments) throws ServiceException {
        String[] command = new String[2 + (arguments == null ? 0 : arguments.length)];
        command[0] = "start";
        command[1] = serviceName;
        if (arguments != null) {
            System.arraycopy(arguments, 0, command, 2, arguments.length);
        }
        sc(command);
    }

    public static void stopService(String serviceName) throws ServiceException {
        sc("stop", serviceName);
    }
}
