// Stand-in for the installer runtime's com.install4j.api.UiUtil (not the real product): only the members this project calls.
package com.install4j.api;

import java.awt.Window;
import java.io.IOException;
import java.util.Locale;

public class UiUtil {

    private UiUtil() {
    }

    public static Window getParentWindow() {
        return Util.getParentWindow();
    }

    /**
     * Asks the desktop whether it uses a dark appearance: the global interface style on macOS, the
     * personalization setting on Windows, the GNOME color scheme or theme name elsewhere.
     */
    public static boolean isDarkDesktop() {
        try {
            if (Util.isMacOS()) {
                return run("defaults", "read", "-g", "AppleInterfaceStyle").toLowerCase(Locale.ROOT).contains("dark");
            }
            if (Util.isWindows()) {
                String out = run("reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme");
                return out.matches("(?s).*AppsUseLightTheme\\s+REG_DWORD\\s+0x0+\\s.*");
            }
            String scheme = run("gsettings", "get", "org.gnome.desktop.interface", "color-scheme");
            if (scheme.toLowerCase(Locale.ROOT).contains("dark")) {
                return true;
            }
            return run("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme").toLowerCase(Locale.ROOT).contains("dark");
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        return process.waitFor() == 0 ? out + "\n" : "";
    }
}
