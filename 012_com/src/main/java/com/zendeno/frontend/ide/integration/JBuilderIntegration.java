/*
 * Installs a JBuilder OpenTool plugin by copying the bundled plugin jar into the lib/ext directory
 * of the chosen JBuilder installation and then writing a properties file there. install() proceeds
 * only after the inherited install step and two user confirmations succeed. Product code 1 is the
 * only one supported; the display name and path lookups throw for any other code.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings2.JvmRegistry;
import com.zendeno.frontend.settings2.PluginSource;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class JBuilderIntegration extends IdeIntegration
{
   /**
    * The only product code the name and path lookups accept.
    */
   public static final int PRODUCT_CODE = 1;

   private static final String JAR_NAME = "jbuilder-zendeno.jar";
   private static final String JBUILDER_FRAMEWORK = "JBuilder.framework";

   public JBuilderIntegration(int productCode)
   {
      super(productCode);
   }

   /**
    * Each confirmation step can end the installation early, and the copy runs only after both
    * pass.
    */
   public void install(Component parent)
   {
      super.install(parent);

      if (!confirmProcessRunning())
         return;

      if (!confirmSavedDirectories())
         return;

      installOpenTool();
   }

   protected String getProductDisplayName()
   {
      switch (productCode)
      {
         case PRODUCT_CODE:
            return "Borland JBuilder 7 to 2005";
         default:
            throw new RuntimeException("Unknown product code: " + productCode);
      }
   }

   protected String getProductFamily()
   {
      return "Borland JBuilder";
   }

   /**
    * The install paths come from the JBuilder entry of the JVM registry.
    */
   protected PluginSource createPaths()
   {
      JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();

      if (productCode == PRODUCT_CODE)
         return jvmRegistry.getJbuilderConfig();

      throw new RuntimeException("Unknown product code: " + productCode);
   }

   private void installOpenTool()
   {
      if (copyPluginJar())
      {
         // The lib/ext directory is looked up again here. The success message appears only when
         // both the copy and the properties file succeed.
         if (writePropertiesFile(findLibExtDir()))
         {
            FrontendUtil.showMessage(parentComponent,
                                            "The OpenTool installation was completed successfully.\n" +
                                            "Please choose ZendeNo as the optimizer in your\n" +
                                            "JBuilder runtime properties.",
                                            1);
         }
      }
   }

   /**
    * Under the Aqua look and feel the chosen directory is replaced by its JBuilder.framework
    * subdirectory.
    */
   protected File normalizeDirectory(File directory)
   {
      if (PlatformInfo.isAquaLookAndFeel())
         return new File(directory, JBUILDER_FRAMEWORK).getAbsoluteFile();
      else
         return directory;
   }

   /**
    * Returns false without copying when lib/ext is missing, because findLibExtDir has already
    * shown the error. A copy failure is printed and reported to the user.
    */
   private boolean copyPluginJar()
   {
      File libExtDir = findLibExtDir();
      if (libExtDir == null)
         return false;
      File jar = new File(FrontendApplication.getInstance().getIntegrationsDir(), JAR_NAME);
      File pluginFile = new File(libExtDir, JAR_NAME);

      try
      {
         copyFile(jar, pluginFile);
         return true;
      }
      catch (IOException exc)
      {
         exc.printStackTrace();
         FrontendUtil.showMessage(parentComponent,
                                         "Cannot copy file\n" +
                                         jar +
                                         "\nto " + pluginFile,
                                         0);
         return false;
      }
   }

   /**
    * Resolves lib/ext under the configured install directory and returns null, after showing a
    * message, when it is not a directory.
    */
   private File findLibExtDir()
   {
      File dir = new File(installPaths.getInstallDir());
      File libExtDir = new File(dir, "lib/ext");
      if (!libExtDir.isDirectory())
      {
         FrontendUtil.showMessage(parentComponent,
                                         "The directory " + libExtDir.getPath() + " does not contain " +
                                         "a lib/ext subdirectory.",
                                         0);
         return null;
      }
      else
      {
         return libExtDir;
      }
   }
}
