/*
 * Lists the snapshot file types the frontend can open, each with an extension, a dotted extension,
 * a description and its own file filter. A static filter that accepts every listed extension is
 * built once, and addFileFilters sets up a file chooser with that combined filter selected and
 * each format's own filter after it.
 */
package com.zendeno.frontend;

import com.sylanex.base.widgets.ExtensionFileFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public enum SnapshotFormat {
  ZENDENO("jps", "ZendeNo snapshots"),
  HPROF("hprof", "HPROF binary snapshots");

  public static FileFilter ALL_FILTER;

  static {
    // The static block runs after every constant has been built, so values() holds all formats and
    // ALL_FILTER accepts both "jps" and "hprof".
    SnapshotFormat[] formats = values();
    String[] extensions = new String[formats.length];
    for (int i = 0; i < formats.length; i++) {
      extensions[i] = formats[i].getExtension();
    }
    ALL_FILTER = new ExtensionFileFilter(extensions, "All supported snapshot formats");
  }

  public static void addFileFilters(JFileChooser chooser) {
    // The chooser's existing filters are removed first, so repeated calls don't add the filters
    // twice.
    chooser.resetChoosableFileFilters();
    chooser.addChoosableFileFilter(ALL_FILTER);
    SnapshotFormat[] formats = values();
    for (SnapshotFormat format : formats) {
      chooser.addChoosableFileFilter(format.getFileFilter());
    }
    chooser.setFileFilter(ALL_FILTER);
  }

  private String extension;
  private String dottedExtension;
  private String description;
  private FileFilter fileFilter;

  SnapshotFormat(String extension, String description) {
    this.extension = extension;
    this.description = description;
    // For "jps" this stores ".jps".
    this.dottedExtension = "." + extension;
    this.fileFilter = new ExtensionFileFilter(extension, description);
  }

  public String getExtension() {
    return extension;
  }

  public String getDottedExtension() {
    return dottedExtension;
  }

  public String getDescription() {
    return description;
  }

  public FileFilter getFileFilter() {
    return fileFilter;
  }
}
