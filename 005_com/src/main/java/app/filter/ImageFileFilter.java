package app.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/*
 * Simple file filter for images.
 */
class ImageFileFilter extends FileFilter {

  //Accept all directories and all gif, jpg, tiff or png files.
  @Override
  public boolean accept(File f) {
    // Directories pass so the user can browse into them.
    if (f.isDirectory()) {
      return true;
    }

    String extension = getExtension(f);
    if (extension != null) {
      if (extension.equalsIgnoreCase(extTiff) ||
          extension.equalsIgnoreCase(extTif) ||
          extension.equalsIgnoreCase(extGif) ||
          extension.equalsIgnoreCase(extJpeg) ||
          extension.equalsIgnoreCase(extJpg) ||
          extension.equalsIgnoreCase(extPng)) {
        return true;
      } else {
        return false;
      }
    }

    return false;
  }

  //The description of this filter
  @Override
  public String getDescription() {
    return "Image files";
  }

  /*
   * Get the extension of a file.
   */
  public static String getExtension(File f) {
    String ext = null;
    String s = f.getName();
    int i = s.lastIndexOf('.');

    // The dot must be neither first nor last. ".png" and "a." give null, and "a.PNG" gives "png".
    if (i > 0 && i < s.length() - 1) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }

  public final static String extJpeg = "jpeg";
  public final static String extJpg = "jpg";
  public final static String extGif = "gif";
  public final static String extTiff = "tiff";
  public final static String extTif = "tif";
  public final static String extPng = "png";
}
