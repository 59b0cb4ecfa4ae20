/*
 * Entry point that sets two JVM system properties, then passes a fixed class name, the string
 * "launch", an identifier, a table of launcher settings and the raw command-line arguments to
 * UnixLauncher.start.
 */
package install4j.com.zendeno.frontend;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class IntegrationApplication {
    /**
     * The private constructor keeps the class from being instantiated, since all its behavior is
     * in static methods.
     */
    private IntegrationApplication() {

    }

    public static void main(String[] args) {
        // Both properties are set before start is called, so they already exist when the launcher
        // runs.
        System.setProperty("install4j.launcherId", "380");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.zendeno.frontend.IntegrationApplication", "launch",
                            "6567fa60", getProperties(), args);
    }

    /**
     * Builds a new Properties on every call from fixed literal keys and values, independent of
     * args.
     */
    private static Properties getProperties() {
        final Properties properties = new Properties();
        properties.setProperty("10005","0");
        properties.setProperty("10011","1");
        properties.setProperty("102","0");
        properties.setProperty("104","0");
        properties.setProperty("106","0");
        properties.setProperty("125","1");
        properties.setProperty("148","0");
        properties.setProperty("158","0");
        properties.setProperty("162","0");
        properties.setProperty("164","1");
        properties.setProperty("169","0");
        properties.setProperty("executablePath", "bin/jpintegrate");
        return properties;
    }
}
