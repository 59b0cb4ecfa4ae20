/*
 * Serializable task that copies source to destination when called in the helper process; it
 * returns null on success, and a failed copy propagates its exception.
 */
package com.zendeno.frontend.elevation;

import com.welneria.framework.io.FileUtils;

import java.io.File;

class CopyFileTask implements RemoteTask {
  private File source;
  private File destination;

  public CopyFileTask(File source, File destination) {
    this.source = source;
    this.destination = destination;
  }

  @Override
  public Object call() throws Throwable {
    FileUtils.copyFile(source, destination);
    return null;
  }

}
