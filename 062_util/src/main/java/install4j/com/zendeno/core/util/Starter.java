/*
 * Starts the program by setting two system properties and passing a fixed class name, mode, id
 * string, property table and the command-line arguments to UnixLauncher.start.
 */
package install4j.com.zendeno.core.util;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Starter {
    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private Starter() {
    }

    public static void main(String[] args) {
        // Set before start is called so both values are already in place while it runs.
        System.setProperty("install4j.launcherId", "7091");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.zendeno.frontend.Starter", "launch", "6d6b2d96", getProperties(), args);
    }

    private static Properties getProperties() {
        // Built fresh on each call.
        Properties props = new Properties();
        props.setProperty("10005", "0");
        props.setProperty("10011", "1");
        props.setProperty("102", "0");
        props.setProperty("104", "0");
        props.setProperty("106", "1");
        props.setProperty("125", "1");
        props.setProperty("148", "0");
        props.setProperty("158", "0");
        props.setProperty("162", "0");
        props.setProperty("164", "1");
        props.setProperty("169", "0");
        // Only non-numeric key; its value is a relative path.
        props.setProperty("executablePath", "bin/helper/jpchromehost");
        return props;
    }
}
