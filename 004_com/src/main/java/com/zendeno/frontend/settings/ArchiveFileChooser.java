package com.zendeno.frontend.settings;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

/**
 * Archive file chooser for the source path.
 */
public class ArchiveFileChooser extends JarPathEditor
{
  /** the suffixes for jar archives */
  private final static String[] archiveExtensions = new String[] { "jar", "zip" };


  /**
   * Creates a new instance.
   * @param parent the parent
   */
  public ArchiveFileChooser(JDialog parent)
  {
    super(parent);
  }


  /**
   * Creates a new instance.
   * @param parent the parent
   * @param listData the initial list data
   */
  public ArchiveFileChooser(JDialog parent, List<String> listData)
  {
    super(parent, listData);
  }


  /**
   * Overwritten to create a filter for archives.
   * @return the file filter
   */
  @Override
  protected MultiFileFilter createFileFilter()
  {
    return new MultiFileFilter(archiveExtensions, FrontendMessages.getMessage("file.type.jar.and.zip.files"));
  }


  /**
   * Overwritten to return a more specific label.
   * @return the path label
   */
  @Override
  protected String getPathLabel()
  {
    return "source path";
  }


  /**
   * Returns the correct file for <code>file</code>. The purpose of this is to map
   * files in the jar to the jar file itself.
   * For example a file called foo/demo.jar!/source/com/demo/HelloWorld.java means the file
   * source/com/demo/HelloWorld.java in the archive foo/demo.jar.
   * @param file the file to get the corresponding file for
   * @return the corresponding file
   */
  @Override
  protected File resolveFile(File file)
  {
    file = super.resolveFile(file);
    String path = file.getPath();
    // The search uses a lowercased copy, but the substring is cut from the original path, so the
    // archive name keeps its case.
    String lcPath = path.toLowerCase();
    // Example: for "foo/demo.jar!/src/A.java" the index is 8, and substring(0, 12) gives
    // "foo/demo.jar". The +4 keeps the extension and drops the "!".
    int index = lcPath.indexOf(".jar!");
    // ".zip!" is only looked for when no ".jar!" occurs.
    if (index < 0)
      index = lcPath.indexOf(".zip!");
    // "> 0" rather than ">= 0": a path that starts with the marker is returned unchanged.
    if (index > 0)
      return new File(path.substring(0, index + 4));
    else
      return file;
  }
}
