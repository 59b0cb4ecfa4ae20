/*
 * Swing file-chooser filter that accepts files whose name ends in a dot plus the configured
 * suffix, and directories when enabled. Equality and the string form depend on the suffix alone.
 */
package app.export;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SuffixFileFilter extends FileFilter {

  private String suffix;
  private String description;
  private boolean acceptDirectories;

  public SuffixFileFilter (String suffix, String description) {
    this(suffix, description, true);
  }

  public SuffixFileFilter (String suffix, String description, boolean acceptDirectories) {
    this.suffix = suffix;
    this.description = description;
    this.acceptDirectories = acceptDirectories;
  }

  public boolean accept(File f) {
    // An empty suffix accepts every file.
    if ((acceptDirectories && f.isDirectory()) || suffix.length() == 0) {
      return true;
    }

    String s = f.getName();
    int i = s.lastIndexOf('.');

    // The dot must be neither first nor last, so ".tgf" and "a." fail. Only the file's extension
    // is lowercased, so suffix "tgf" matches "a.TGF", while an uppercase suffix never matches.
    if (i > 0 && i < s.length() - 1 && s.substring(i+1).toLowerCase().equals(suffix)) {
      return true;
    }

    return false;
  }

  public String getSuffix () {
    return suffix;
  }

  public String getDescription() {
    return description;
  }

    public boolean equals(Object o){
        if (o instanceof SuffixFileFilter && o != null) {
            return suffix.equals(((SuffixFileFilter)o).suffix);
        } else {
            return false;
        }
    }

    public String toString() {
        return "SuffixFileFilter: "+ suffix;
    }
}
