/*
 * Starts the named application through the install4j Unix launcher, handing it two launcher system
 * properties, a fixed property table and the command-line arguments unchanged.
 */
package install4j.com.zendeno.frontend;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

final public class ProfilingArgumentsApplication {

    /**
     * Private so the class is only used through its static entry point.
     */
    private ProfilingArgumentsApplication() {
    }

    public static void main(String[] ss) {
        // Both system properties are set before start is called, so they are already in place
        // while the launcher runs.
        System.setProperty("install4j.launcherId", "68");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.zendeno.frontend.ProfilingArgumentsApplication", "launch", "750bb9ed", getProperties(), ss);
    }

    /**
     * Builds a new table on each call, holding fixed numeric keys plus the executable's relative
     * path.
     */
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
        properties.setProperty("executablePath", "bin/arguments");
        return properties;
    }
}
