/*
 * Task that deletes one file when called and returns the boolean from File.delete, boxed.
 */
package com.zendeno.frontend.elevation;

import java.io.File;

class DeleteFileTask implements RemoteTask {
  private File file;

  public DeleteFileTask(File file) {
    this.file = file;
  }

  @Override
  public Object call() throws Throwable {
    return file.delete();
  }

}
