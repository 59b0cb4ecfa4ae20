/*
 * Base class for installers of IDE plugins: subclasses supply the IDE name, product name and
 * settings, and use these helpers to pick an install directory, copy files, unpack zips, write a
 * properties file and edit install lists. install stores the parent component and settings that
 * the dialogs and directory choice rely on, so it has to run before them. Every file or directory
 * the helpers create is recorded, together with backups, as a numbered child node under PREFS_PATH
 * in both the user and the system preferences, holding its type, canonical path and the parent of
 * the frontend's base directory.
 */
package com.zendeno.frontend.ide;

import com.sylanex.core.widgets.Answer;
import com.sylanex.core.widgets.Choice;
import com.sylanex.core.widgets.LineStyle;
import com.sylanex.core.util.Flags;
import com.sylanex.core.io.FileUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.ide.InstallList;
import com.zendeno.settings.IdeIntegration;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class IdeInstaller
{
  /**
   * Node under both preference roots that holds one numbered child per recorded file.
   */
  public static final String PREFS_PATH = "/com/zendeno/integrations/files";
  public static final String KEY_TYPE = "type";
  public static final String KEY_NAME = "name";
  public static final String KEY_ORIGIN = "origin";
  public static final String VALUE_DIR = "dir";
  public static final String VALUE_FILE = "file";
  public static final String VALUE_BACKUP = "backup";

  protected int productCode;
  protected Component parentComponent;
  protected IdeIntegration settings;

  protected static final String EXECUTABLE_KEY = "zendenoExecutable";
  protected static final String TIMESTAMP_KEY = "timestamp";
  protected static final String PROPERTIES_FILE_NAME = "zendeno.properties";


  public IdeInstaller (int productCode)
  {
    this.productCode = productCode;
  }


  /**
   * Each root is flushed separately, so the system root is still tried when flushing the user root
   * fails.
   */
  public void flushPreferences ()
  {
    try
    {
      getUserPrefs ().flush ();
    }
    catch (BackingStoreException e)
    {
    }
    try
    {
      getSystemPrefs ().flush ();
    }
    catch (BackingStoreException e)
    {
    }
  }


  protected abstract String getIdeName ();

  protected abstract String getProductName ();

  protected abstract IdeIntegration getSettingsRoot ();


  /** @return true means continue, false means cancel */
  protected boolean confirmNotRunning ()
  {
    Choice answer = GuiHelper.selectEnum (parentComponent,
      "If " + getProductName () + " is currently running, please close it before proceeding.",
      Choice.PROCEED,
      Choice.CANCEL,
      JOptionPane.WARNING_MESSAGE);
    return answer.isConfirmed ();
  }


  /**
   * @return true means continue, false means cancel
   */
  protected boolean confirmInstallDirs ()
  {
    // An empty saved install directory means none was chosen yet, so the user goes straight to the
    // directory chooser.
    if (settings.getInstallDir ().length () > 0)
    {
      Answer answer =
        GuiHelper.selectEnum (parentComponent,
          "Use saved " + getIdeName () + " directories ?\n\n" +
          "Installation directory: " + settings.getInstallDir () +
          getVersionDetail (),
          Answer.YES,
          Answer.CANCEL,
          JOptionPane.QUESTION_MESSAGE);
      if (answer == Answer.CANCEL)
        return false;
      if (answer == Answer.NO)
        if (!chooseInstallDirectory ())
          return false;
    }
    else
    {
      if (!chooseInstallDirectory ())
        return false;
    }

    return true;
  }


  protected String getVersionDetail ()
  {
    return "";
  }


  protected int getFileSelectionMode ()
  {
    return JFileChooser.DIRECTORIES_ONLY;
  }


  /**
   * @return true if a directory was selected.
   */
  protected boolean chooseInstallDirectory ()
  {
    String productName = getProductName ();
    JFileChooser chooser = new LineStyle ();
    chooser.setFileSelectionMode (getFileSelectionMode ());
    chooser.setDialogTitle ("Choose " + productName + " install directory");
    if (chooser.showDialog (parentComponent, "Choose") != JFileChooser.APPROVE_OPTION)
      return false;
    // The chosen file is not stored if resolveInstallDir rejects it by returning null.
    File installDir = resolveInstallDir (chooser.getSelectedFile ());
    if (installDir == null)
      return false;
    settings.setInstallDir (installDir.toString ());
    return true;
  }


  /**
   * On the Mac, for example, the actual install directory that has to be
   * used is different from what the user selects.
   */
  protected File resolveInstallDir (File installDir)
  {
    return installDir;
  }


  public void install (Component parentComponent)
  {
    this.parentComponent = parentComponent;
    settings = getSettingsRoot ();
  }


  /** @return true if the directory exists or was successfully created */
  protected boolean ensureDirectory (File dir)
  {
    // Only creates the directory when it is missing; an existing non-directory with that name also
    // counts as success.
    if ((!dir.exists ()) && (!mkdirsRecorded (dir)))
    {
      GuiHelper.showMessage (parentComponent,
                             "The directory " + dir.toString () + "\n" +
                             "could not be created.",
                             JOptionPane.ERROR_MESSAGE);
      return false;
    }

    return true;
  }


  protected void extractZip (File zipFile, File targetDir) throws IOException
  {
    ZipFile zip = new ZipFile (zipFile);
    Enumeration entries = zip.entries ();
    while (entries.hasMoreElements ())
      extractEntry (zip, (ZipEntry) entries.nextElement (), targetDir, true);
  }


  protected void extractEntry (ZipFile zipFile, ZipEntry entry, File targetDir, boolean overwrite) throws IOException
  {
    // Directory entries are skipped; the folders they describe are created on demand from each
    // file's parent.
    if (entry.isDirectory ())
      return;
    String name = entry.getName ();
    File targetFile = new File (targetDir, name);
    if ((targetFile.exists ()) && (!overwrite))
      return;
    File parent = targetFile.getParentFile ();
    if (!parent.isDirectory ())
      mkdirsRecorded (parent);

    InputStream in = null;
    FileOutputStream out = null;
    try
    {
      in = zipFile.getInputStream (entry);
      out = new FileOutputStream (targetFile);
      // Recorded as soon as the output file is opened, before any bytes are copied.
      recordInstalled (targetFile);
      FileUtil.copy (in, out);
    }
    finally
    {
      try
      {
        if (out != null)
          out.close ();
        if (in != null)
          in.close ();
      }
      catch (IOException e)
      {
      }
    }
  }


  protected void copyFile (File src, File dest) throws IOException
  {
    FileUtil.copyFile (src, dest);
    recordInstalled (dest);
  }


  /**
   * Only the given directory is recorded, not any missing parents that mkdirs creates along the
   * way.
   */
  protected boolean mkdirsRecorded (File dir)
  {
    boolean success = dir.mkdirs ();
    if (success)
      recordInstalled (dir);
    return success;
  }

  
  protected void recordBackup (File file)
  {
    recordEntry (file, getUserPrefs (), VALUE_BACKUP);
    recordEntry (file, getSystemPrefs (), VALUE_BACKUP);
  }
  
  
  protected void recordInstalled (File file)
  {
    String value = (file.isDirectory ()) ? VALUE_DIR : VALUE_FILE;
    recordEntry (file, getUserPrefs (), value);
    recordEntry (file, getSystemPrefs (), value);
  }


  /**
   * Canonical paths are used as keys, so different spellings of one path reuse the same node;
   * failures are printed and otherwise ignored.
   */
  private void recordEntry (File file, Preferences root, String value)
  {
    try
    {
      String name = file.getCanonicalPath ();
      Preferences prefs = findOrCreateEntry (name, root);
      prefs.put (KEY_TYPE, value);
      prefs.put (KEY_NAME, name);
      FrontendApplication application = FrontendApplication.getInstance ();
      prefs.put (KEY_ORIGIN, application.getBaseDir ().getParent ());
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
  }


  /**
   * Returns the child whose name entry equals the path; otherwise a new child named one above the
   * highest numeric child, e.g. children 1, 2 and 5 give 6, and with no children the result is 1.
   */
  private Preferences findOrCreateEntry (String name, Preferences parent) throws BackingStoreException
  {
    int maxId = 0;
    String[] names = parent.childrenNames ();
    for (String n : names)
    {
      Preferences child = parent.node (n);
      if (child.get (KEY_NAME, "").equals (name))
        return child;
      try
      {
        int id = Integer.parseInt (n);
        maxId = Math.max (maxId, id);
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace ();
      }
    }
    return parent.node (String.valueOf (maxId + 1));
  }


  private Preferences getSystemPrefs ()
  {
    return Preferences.systemRoot ().node (PREFS_PATH);
  }

  
  private Preferences getUserPrefs ()
  {
    return Preferences.userRoot ().node (PREFS_PATH);
  }


  /**
   * Windows and other systems use the launcher in the base directory; macOS uses the shell script
   * in the bin directory.
   */
  protected String getExecutablePath ()
  {
    FrontendApplication application = FrontendApplication.getInstance ();
    File baseDir = application.getBaseDir ();
    File executable;
    if (Flags.isWindows ())
      executable = new File (baseDir, "zendeno.exe");
    else if (Flags.isMac ())
      executable = new File (application.getBinDir (), "zendeno.sh");
    else
      executable = new File (baseDir, "zendeno");
    return executable.toString ();
  }


  protected boolean writeProperties (File directory)
  {
    File file = new File (directory, PROPERTIES_FILE_NAME);
    try
    {
      FileOutputStream outputStream = new FileOutputStream (file);
      // Recorded before the properties are written, so the file is listed even if writing fails.
      recordInstalled (file);

      Properties properties = new Properties ();
      properties.setProperty (EXECUTABLE_KEY, getExecutablePath ());
      properties.setProperty (TIMESTAMP_KEY,
        String.valueOf (Calendar.getInstance ().getTimeInMillis ()));

      properties.store (outputStream, null);

      outputStream.close ();

      return true;
    }
    catch (IOException e)
    {
      GuiHelper.showMessage (parentComponent,
                             "Cannot write properties file:\n" + file.toString (),
                             JOptionPane.ERROR_MESSAGE);
      e.printStackTrace ();
      return false;
    }
  }


  protected List<String> readInstallList (File listFile)
  {
    return InstallList.read (listFile, parentComponent);
  }


  protected boolean writeInstallList (List<String> installList, File listFile)
  {
    return InstallList.write (installList, listFile, parentComponent, null);
  }


  /**
   * Returns the index of the first entry starting with the prefix; after next, previousIndex is
   * the index of the entry just returned.
   */
  protected int indexOfPrefix (List list, String prefix)
  {
    for (ListIterator it = list.listIterator (); it.hasNext (); )
    {
      String s = (String) it.next ();
      if (s.startsWith (prefix))
        return it.previousIndex ();
    }
    return -1;
  }


  /**
   * Matches substrings, not whole entries, unlike the prefix test above.
   */
  protected boolean containsEntry (List<String> list, String element)
  {
    for (String s : list)
      if (s.contains (element))
        return true;
    return false;
  }

  /**
   * Removes every entry containing s, through the iterator so the list can shrink while iterating.
   */
  protected void removeContaining (List<String> list, String s)
  {
    for (ListIterator it = list.listIterator (); it.hasNext (); )
    {
      String entry = (String) it.next ();
      if (entry.contains (s))
        it.remove ();
    }
  }


  protected void showInternalError ()
  {
    GuiHelper.showMessage (parentComponent,
                           "An internal error has ocurred. Please check the error log file.",
                           JOptionPane.ERROR_MESSAGE);
  }
}
