/*
 * Starts the helper service through a launcher runtime: main sets two system properties, then
 * passes the target class name, an identifier string, the table from getProperties and the
 * command-line arguments to UnixLauncher.start.
 */
package install4j.com.zendeno.elevation;

/**
 * Launcher class for the helper service.
 */
public final class HelperService {

  private HelperService() {
  }

  /**
   * Both system properties are set before start is called, so they are already in place while the
   * launch runs.
   */
  public static void main(String[] args) {
      System.setProperty("install4j.launcherId", "4575");
      System.setProperty("install4j.swt", "false");
      com.install4j.runtime.launcher.UnixLauncher.start("com.zendeno.elevation.HelperService", null, "af519ff9", getProperties(), args);
  }
  /**
   * Builds a new Properties table on each call; its keys and values go to the launcher as given.
   */
  private static java.util.Properties getProperties() {
    java.util.Properties properties = new java.util.Properties();
    properties.setProperty("10005", "0");
    properties.setProperty("10011", "1");
    properties.setProperty("102", "1");
    properties.setProperty("103", "attacherror.log");
    properties.setProperty("104", "1");
    properties.setProperty("105", "attachoutput.log");
    properties.setProperty("106", "1");
    properties.setProperty("125", "1");
    properties.setProperty("148", "0");
    properties.setProperty("158", "0");
    properties.setProperty("162", "0");
    properties.setProperty("164", "1");
    properties.setProperty("executablePath", "bin/helper/jphelper");
    return properties;
  }
}
