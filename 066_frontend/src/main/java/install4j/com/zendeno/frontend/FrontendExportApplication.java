/*
 * Starts the program through install4j's Unix launcher: main sets two system properties, then
 * passes a class name, a mode string, an identifier, a Properties map and the untouched
 * command-line arguments to UnixLauncher.start.
 */
package install4j.com.zendeno.frontend;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class FrontendExportApplication {
    /**
     * The private constructor keeps the class from being instantiated; it only carries the static
     * entry point.
     */
    private FrontendExportApplication() {
    }

    public static void main(String[] args) {
        // Both properties are set before the start call, so they are already in place when it
        // runs.
        System.setProperty("install4j.launcherId", "81");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.zendeno.frontend.FrontendExportApplication", "launch", "584e3e9b", getProperties(), args);
    }

    // Launcher settings handed to install4j's UnixLauncher
    private static Properties getProperties() {
        // A fresh Properties object is built on each call.
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "0");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // This is the one key that is not numeric; its value is a relative path.
        properties.setProperty("executablePath", "bin/jpexport");
        return properties;
    }
}
