/*
 * Holds a throwable and a file given at construction; with no read override these fields come only
 * from the constructor, and both flag methods return false.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.File;

public class DumpFailure extends AgentCommand {
  private Throwable error;
  private File file;

  public DumpFailure(Throwable e, File file) {
    this.error = e;
    this.file = file;
  }

  public Throwable getError() {
    return error;
  }

  public File getFile() {
    return file;
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }
}
