/*
 * Sets two system properties, then passes an application class name, a mode string, a fixed
 * property table and the command-line arguments to UnixLauncher.start.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class App3991225894Id1673 {

    private App3991225894Id1673() {}

    public static void main(String[] args) {
        // Both properties are set before the start call, so they are already present while it
        // runs.
        System.setProperty("install4j.launcherId", "1673");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "532c6333", getProperties(), args);
    }

    /**
     * Returns a new Properties object on every call, filled with fixed string pairs.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // A relative path, with no leading slash.
        properties.setProperty("executablePath", ".install4j/setup");
        return properties;
    }
}
