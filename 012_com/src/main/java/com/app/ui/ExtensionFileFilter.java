package com.app.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Despite its name, this filter matches the whole file name exactly, not an extension, and the
 * match is case-sensitive.
 */
public class ExtensionFileFilter extends FileFilter {

  private String fileName;

  /**
   * File names will be compared to "fileName".
   * Directories are always accepted.
   */
  public ExtensionFileFilter(final String fileName) {
    this.fileName = fileName;
  }

  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    else
    {
      return f.getName().equals(fileName);
    }
  }

  public String getDescription() {
    return fileName;
  }
}
