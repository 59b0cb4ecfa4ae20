/*
 * Sets up FileChooserBase to pick directories only, with no file filter, the labels "directory"
 * and "directories", and the title text "native library path". The second constructor passes the
 * paths already chosen on to the base class.
 */
package com.zendeno.frontend.settings;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Chooser for directories.
 */
public class DirectoryChooserDialog extends FileChooserBase
{
  public DirectoryChooserDialog(JDialog owner)
  {
    super(owner);
  }

  public DirectoryChooserDialog(JDialog owner, List<String> currentPaths)
  {
    super(owner, currentPaths);
  }

  @Override
  protected FileFilter getFileFilter()
  {
    return null;
  }

  @Override
  protected String getItemLabel(boolean plural)
  {
    return plural ? "directories" : "directory";
  }

  @Override
  protected int getSelectionMode()
  {
    return JFileChooser.DIRECTORIES_ONLY;
  }

  @Override
  protected String getDialogTitle()
  {
    return "native library path";
  }
}
