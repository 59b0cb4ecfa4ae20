/*
 * Holds one install directory setting, which stays null until setInstallDir is called.
 */
package com.zendeno.gradle;

import java.io.File;

public class ZendeNoExtension {
  private File installDir;

  public final File getInstallDir() {
    return installDir;
  }

  public final void setInstallDir(File installDir) {
    this.installDir = installDir;
  }
}
