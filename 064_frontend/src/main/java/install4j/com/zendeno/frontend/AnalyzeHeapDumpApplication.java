/*
 * Sets two install4j system properties, then hands control to UnixLauncher.start with a fixed
 * class name, the "launch" string, an id string, the settings from getProperties and the unchanged
 * arguments.
 */
package install4j.com.zendeno.frontend;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class AnalyzeHeapDumpApplication {

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private AnalyzeHeapDumpApplication() {
    }

    public static void main(String[] args) {
        // Both properties are set before UnixLauncher.start, so they are already in place when it
        // runs.
        System.setProperty("install4j.launcherId", "3091");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.zendeno.frontend.AnalyzeHeapDumpApplication", "launch", "747c688e", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime, keyed by install4j's numeric option ids
    private static Properties getProperties() {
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
        // The only entry with a non-numeric key, holding a relative path.
        properties.setProperty("executablePath", "bin/jpanalyze");
        return properties;
    }
}
