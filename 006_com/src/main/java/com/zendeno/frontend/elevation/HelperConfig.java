/*
 * Reads and writes the helper's port in jphelper.properties beside the service executable. The
 * constructor loads the file if it exists and otherwise leaves the properties empty. The
 * executable's directory is the parent of the exe4j.moduleName system property, or src\service
 * under the working directory when that property is unset.
 */
package com.zendeno.frontend.elevation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

class HelperConfig {
  Properties properties = new Properties();

  public HelperConfig() throws IOException {
    if (getConfigFile().isFile()) {
      InputStream in = new FileInputStream(getConfigFile());
      properties.load(in);
      in.close();
    }
  }

  public int getPort() {
    // With no saved port the property is null, and parseInt throws NumberFormatException.
    return Integer.parseInt(properties.getProperty("port"));
  }

  public void setPort(int port) {
    properties.setProperty("port", String.valueOf(port));
  }

  public void save() throws IOException {
    OutputStream out = new FileOutputStream(getConfigFile());
    properties.store(out, "");
    out.close();
  }

  public static File getConfigFile() {
    File dir = getServiceExecutable().getParentFile();
    return new File(dir, "jphelper.properties");
  }

  public static File getServiceExecutable() {
    String exePathStr = System.getProperty("exe4j.moduleName");
    File exePath;
    if (exePathStr != null) {
      exePath = new File(exePathStr).getParentFile();
    } else {
      exePath = new File(System.getProperty("user.dir"), "src\\service");
    }
    return new File(exePath, "jphelper.exe");
  }

}
