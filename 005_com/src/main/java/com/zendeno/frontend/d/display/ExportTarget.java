/*
 * Pairs a destination file with an export format, with no setters; toString prints the file path
 * and format and needs both to be non-null.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.settings3.ExportFormat;

import java.io.File;

public class ExportTarget
{
  private File file;
  private ExportFormat format;

  public ExportTarget(File file, ExportFormat format) {
    this.file = file;
    this.format = format;
  }

  public File getFile() {
    return file;
  }

  public ExportFormat getFormat() {
    return format;
  }

  @Override
  public String toString() {
    return "file: " + file.getPath() + ", format: " + format.toString();
  }
}
