/*
 * Installs a NetBeans integration module for two product versions by staging a module package in
 * the IDE's update area and running the NetBeans updater in a separate JVM. install runs the
 * inherited checks, then saveUserSettings writes properties, then installModule copies the package
 * into update/download and calls runUpdater. saveUserSettings and installModule read the user
 * directory that chooseInstallDirectory stores in the shared NetbeansConfig settings. Whether that
 * config is version-specific decides if settings and module go under the installation's platform
 * and ide directories or under the user directory.
 */
package com.zendeno.frontend.ide;

import com.sylanex.core.widgets.LineStyle;
import com.sylanex.core.util.Flags;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.IdeIntegration;
import com.zendeno.settings.NetbeansConfig;

import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class NetBeansInstaller extends IdeInstaller
{
  public static final int NETBEANS6_CODE = 1;
  public static final int NETBEANS7_CODE = 2;

  private static final String MODULE_FILE_NAME = "netbeans6-zendeno.nbm";
  private static final String RESOURCES_SUBDIR = "Contents/Resources/NetBeans/";
  private static final String INTEGRATION_JAR_NAME = "com-zendeno-integrations-netbeans.jar";


  public NetBeansInstaller (int productCode)
  {
    super (productCode);
  }
  
  
  /**
   * Each step returns false to stop the sequence, so a cancel or failure in one step leaves the
   * later steps unrun; the module is copied only after the settings were written.
   */
  public void install (Component parentComponent)
  {
    super.install(parentComponent);
    if (!confirmNotRunning())
      return;

    if (!confirmInstallDirs ())
      return;

    if (!saveUserSettings ())
      return;

    installModule ();
  }


  protected String getVersionDetail ()
  {
    NetbeansConfig config = (NetbeansConfig) settings;
    if (!config.isVersionSpecific ())
      return "\nVersion-specific user directory: " + config.getUserDir ();
    else
      return "";
  }


  protected String getProductName ()
  {
    switch (productCode)
    {
      case NETBEANS6_CODE:
        return "Netbeans 6.x";

      case NETBEANS7_CODE:
        return "Netbeans 7.x";
    }
    // Unknown codes fail with a RuntimeException instead of a default name; getModuleFileName and
    // getIntegrationJarName behave the same way.
    throw new RuntimeException("Unknown product code: " + productCode);
  }


  protected String getIdeName ()
  {
    return "Netbeans";
  }


  protected IdeIntegration getSettingsRoot ()
  {
    return ConfigManager.getInstance ().getConfig ().getIdeIntegration ();
  }


  /**
   * When Flags.isMac() holds, the NetBeans tree is looked for inside the chosen path, e.g.
   * /Applications/NetBeans.app becomes /Applications/NetBeans.app/Contents/Resources/NetBeans.
   */
  protected File resolveInstallDir (File installDir)
  {
    if (Flags.isMac ())
      return new File (installDir, RESOURCES_SUBDIR).getAbsoluteFile ();
    else
      return installDir;
  }


  /** @return true for success, false for cancelled */
  protected boolean chooseInstallDirectory ()
  {
    if (!super.chooseInstallDirectory ())
      return false;

    // Both an ide* and a platform* subdirectory must exist; later path building passes these names
    // to new File, which throws NullPointerException for a null child name, so this check guards
    // all of that code.
    if ((findIdeDirName () == null) ||
        (findPlatformDirName () == null))
    {
      GuiHelper.showMessage (parentComponent,
        "The directory " + settings.getInstallDir () + " does not seem " +
        "to be a valid " + getProductName () + " installation.",
        JOptionPane.ERROR_MESSAGE);
      return false;
    }

    String productName = getProductName ();

    String userDir;
    String[] options =
    {
      "Globally",
      "Single user"
    };
    int selectedOption = GuiHelper.askOption2 (parentComponent,
      "Install globally, or for single " + productName + " user only?", options,
      JOptionPane.QUESTION_MESSAGE);

    // Index 1 is "Single user"; any other answer uses the install directory as the user directory,
    // so a global install writes into the NetBeans installation itself.
    if (selectedOption == 1)
    {
      JFileChooser chooser = new LineStyle ();
      // Browsing starts at ~/.netbeans; cancelling this chooser cancels the whole directory
      // choice.
      chooser.setCurrentDirectory (new File (System.getProperty ("user.home") + "/.netbeans"));
      chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle ("Choose the version-specific " + productName + " user directory.");
      if (chooser.showDialog (parentComponent, "Choose") != JFileChooser.APPROVE_OPTION)
        return false;
      userDir = chooser.getSelectedFile ().toString ();
    }
    else
      userDir = settings.getInstallDir ();
    ((NetbeansConfig) settings).setUserDir (userDir);
    return true;
  }


  private boolean saveUserSettings ()
  {
    File userDir = new File (((NetbeansConfig) settings).getUserDir ());
    // For a version-specific config the properties go to the installation's platform* directory,
    // otherwise to the user directory.
    File settingsDir = resolveSettingsDir (userDir);
    return writeProperties (settingsDir);
  }


  private void installModule ()
  {
    File netbeansDir = new File (settings.getInstallDir ());
    File userDir = new File (((NetbeansConfig) settings).getUserDir ());
    // For a version-specific config the update area lives under the installation's ide* directory,
    // e.g. /opt/netbeans with ide12 gives /opt/netbeans/ide12/update/download; otherwise it is
    // under the user directory.
    File updateParentDir = resolveUserDir (userDir);
    File updateDir = new File (updateParentDir, "update" + File.separator + "download");
    if (!updateDir.exists ())
    {
      // The result of mkdirsRecorded is not used; the directory's existence is checked again
      // instead.
      mkdirsRecorded (updateDir);
      if (!updateDir.exists ())
      {
        GuiHelper.showMessage (parentComponent,
                               "Cannot create update directory\n" +
                               updateDir.toString (),
                               JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    String moduleFileName = getModuleFileName ();
    File moduleSource = new File (FrontendApplication.getInstance ().getIntegrationsDir (),
                                  moduleFileName);
    File moduleTarget = new File (updateDir, moduleFileName);
    try
    {
      copyFile (moduleSource, moduleTarget);
      File moduleDir = new File (updateParentDir, "modules");
      // The jar is recorded at modules/ under the same parent as the update area, the place it
      // takes once unpacked, before the updater has run.
      recordInstalled (new File (moduleDir, getIntegrationJarName ()));
    }
    catch (IOException e)
    {
      e.printStackTrace ();
      GuiHelper.showMessage (parentComponent,
                             "Cannot copy file\n" +
                             moduleSource + "\n" +
                             "to " + moduleTarget,
                             JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The unresolved user directory is passed, not updateParentDir, so netbeans.user stays the
    // directory chosen by the user.
    runUpdater (parentComponent, netbeansDir, userDir, moduleTarget);
  }


  private void runUpdater (Component parentComponent,
                           File netbeansDir, File userDir, File moduleFile)
  {
    // The updater runs on the same Java installation as this application.
    File javaHome = new File (System.getProperty ("java.home"));
    String java = javaHome + File.separator + "bin" + File.separator + "java";
    String[] cmd =
      new String[]
      {
        java,
        "-classpath", getUpdaterClasspath (netbeansDir),
        "-Dnetbeans.home=" + getNetbeansHomePath (),
        "-Dnetbeans.user=" + userDir.toString (),
        "-Xmx96m",
        "org.netbeans.updater.UpdaterFrame"
      };
    Process process;
    try
    {
      // The working directory is the NetBeans install dir; a null environment makes the child
      // inherit this process's environment.
      process = Runtime.getRuntime ().exec (cmd, null, netbeansDir);
    }
    catch (IOException e)
    {
      showUpdaterError (parentComponent);
      return;
    }

    try
    {
      // waitFor blocks until the updater exits, so exitValue afterwards returns normally; a
      // nonzero exit reports failure and leaves the staged module file in place.
      process.waitFor ();
      if (process.exitValue () != 0)
      {
        showUpdaterError (parentComponent);
        return;
      }
    }
    catch (InterruptedException e)
    {
      showUpdaterError (parentComponent);
      return;
    }
    catch (IllegalThreadStateException e)
    {
      showUpdaterError (parentComponent);
      return;
    }
    
    // The staged package is deleted only after a successful updater run.
    moduleFile.delete ();
    GuiHelper.showMessage (parentComponent,
      "The module installation was completed successfully.",
      JOptionPane.INFORMATION_MESSAGE);
  }


  private void showUpdaterError (Component parentComponent)
  {
    GuiHelper.showMessage (parentComponent,
      getProductName () + " updater could not be started\n" +
      "Please restart the IDE twice to complete the installation.",
      JOptionPane.ERROR_MESSAGE);
  }


  private String getModuleFileName ()
  {
    switch (productCode)
    {
      case NETBEANS6_CODE:
      case NETBEANS7_CODE:
        return MODULE_FILE_NAME;
    }
    throw new RuntimeException("Unknown product code: " + productCode);
  }


  private String getIntegrationJarName ()
  {
    switch (productCode)
    {
      case NETBEANS6_CODE:
      case NETBEANS7_CODE:
        return INTEGRATION_JAR_NAME;
    }
    throw new RuntimeException("Unknown product code: " + productCode);
  }

  
  private File resolvePlatformDir (File netbeansDir)
  {
    return new File (netbeansDir, findPlatformDirName ());
  }

  
  private String getUpdaterClasspath (File netbeansDir)
  {
    return new File (resolvePlatformDir (netbeansDir),
                     "modules" + File.separator + "ext" + File.separator + "updater.jar").getPath ();
  }


  private File resolveUserDir (File userDir)
  {
    if (((NetbeansConfig) settings).isVersionSpecific ())
      return new File (settings.getInstallDir (), findIdeDirName ());
    else
      return userDir;
  }


  private String findIdeDirName ()
  {
    return firstOrNull (new File (settings.getInstallDir ()).list (new FilenameFilter ()
    {
      public boolean accept (File dir, String name)
      {
        // matches() needs the whole name to fit, so "ide" and "ide12" qualify but "ide-old" does
        // not; File.list gives no order, so with several matches any one may be returned.
        return (new File (dir, name).isDirectory ()) &&
               name.matches ("ide\\d*");
      }
    }));
  }


  private String findPlatformDirName ()
  {
    return firstOrNull (new File (settings.getInstallDir ()).list (new FilenameFilter ()
    {
      public boolean accept (File dir, String name)
      {
        return (new File (dir, name).isDirectory ()) &&
               name.matches ("platform\\d*");
      }
    }));
  }

  private String firstOrNull (String[] names)
  {
    // File.list returns null when the install path is not a readable directory, which is treated
    // like finding no match.
    return ((names == null) || (names.length == 0)) ?
           null :
           names[0];
  }


  private File resolveSettingsDir (File userDir)
  {
    if (((NetbeansConfig) settings).isVersionSpecific ())
      return new File (settings.getInstallDir (), findPlatformDirName ());
    else
      return userDir;
  }


  private String getNetbeansHomePath ()
  {
    // This ide* path becomes netbeans.home for the updater.
    return new File (settings.getInstallDir (), findIdeDirName ()).getPath ();
  }

}
