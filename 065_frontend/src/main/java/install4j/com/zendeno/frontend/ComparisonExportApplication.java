/*
 * Starts the program through a Unix launcher: main sets two system properties, then passes a
 * target class name, a mode string, an identifier, the settings from getProperties and the
 * untouched arguments to UnixLauncher.start.
 */
package install4j.com.zendeno.frontend;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class ComparisonExportApplication {
   private ComparisonExportApplication() {
   }

   public static void main(String[] args) {
      // These are set before the start call, so they are already in place when it runs.
      System.setProperty("install4j.launcherId", "112");
      System.setProperty("install4j.swt", "false");
      UnixLauncher.start("com.zendeno.frontend.ComparisonExportApplication", "launch", "2d6cd7e4", getProperties(), args);
   }

   /**
    * Builds a fresh set on each call; every value is "0" or "1", except executablePath, which is a
    * relative path.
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
      properties.setProperty("169", "0");
      properties.setProperty("executablePath", "bin/jpcompare");
      return properties;
   }
}
