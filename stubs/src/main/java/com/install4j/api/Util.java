// Stand-in for the installer runtime's com.install4j.api.Util (not the real product): only the members this project calls.
package com.install4j.api;

import com.install4j.api.context.UserCanceledException;

import javax.swing.JOptionPane;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

public class Util {

    private Util() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOS() {
        return osName().startsWith("mac");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    public static boolean isSolaris() {
        String name = osName();
        return name.startsWith("sunos") || name.startsWith("solaris");
    }

    public static boolean isAix() {
        return osName().startsWith("aix");
    }

    public static boolean isHpux() {
        return osName().startsWith("hp-ux");
    }

    private static boolean isWindowsVersionAtLeast(int major, int minor) {
        if (!isWindows()) {
            return false;
        }
        String[] parts = System.getProperty("os.version", "0").split("\\.");
        try {
            int osMajor = Integer.parseInt(parts[0].trim());
            int osMinor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
            return osMajor > major || (osMajor == major && osMinor >= minor);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isAtLeastWindowsXP() {
        return isWindowsVersionAtLeast(5, 1);
    }

    public static boolean isAtLeastWindowsVista() {
        return isWindowsVersionAtLeast(6, 0);
    }

    public static boolean isAtLeastWindows10() {
        return isWindowsVersionAtLeast(10, 0);
    }

    public static boolean is64BitWindows() {
        if (!isWindows()) {
            return false;
        }
        String arch = System.getProperty("os.arch", "");
        String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
        String processor = System.getenv("PROCESSOR_ARCHITECTURE");
        return arch.contains("64") || (wow64 != null && wow64.contains("64"))
                || (processor != null && processor.contains("64"));
    }

    /**
     * There is no installer here, so the running copy counts as an unpacked archive.
     */
    public static boolean isArchive() {
        return true;
    }

    public static boolean hasFullAdminRights() {
        try {
            if (isWindows()) {
                Process process = new ProcessBuilder("net", "session").redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                return process.waitFor() == 0;
            }
            Process process = new ProcessBuilder("id", "-u").redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            return "0".equals(out);
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static Window getParentWindow() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    public static File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Shows a dialog with the given options and returns the index of the chosen one. Closing the
     * dialog, or having no display to show it on, counts as a cancel.
     */
    public static int showOptionDialog(String message, String[] options, int messageType) throws UserCanceledException {
        if (GraphicsEnvironment.isHeadless()) {
            throw new UserCanceledException();
        }
        int result = JOptionPane.showOptionDialog(getParentWindow(), message, null, JOptionPane.DEFAULT_OPTION,
                messageType, null, options, options != null && options.length > 0 ? options[0] : null);
        if (result == JOptionPane.CLOSED_OPTION) {
            throw new UserCanceledException();
        }
        return result;
    }

    /**
     * Opens the file manager at the given path: a directory is opened, a file is shown in its
     * directory.
     */
    public static void showPath(String path) {
        File file = new File(path);
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (!file.isDirectory() && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                    desktop.browseFileDirectory(file);
                    return;
                }
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
                    return;
                }
            }
            openExternally(file.isDirectory() ? file.getPath() : file.getAbsoluteFile().getParent());
        } catch (IOException | RuntimeException e) {
            System.err.println("could not show " + path + ": " + e);
        }
    }

    public static void showUrl(URL url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(url.toURI());
            } else {
                openExternally(url.toExternalForm());
            }
        } catch (Exception e) {
            System.err.println("could not open " + url + ": " + e);
        }
    }

    private static void openExternally(String target) throws IOException {
        if (isWindows()) {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target).start();
        } else if (isMacOS()) {
            new ProcessBuilder("open", target).start();
        } else {
            new ProcessBuilder("xdg-open", target).start();
        }
    }
}
