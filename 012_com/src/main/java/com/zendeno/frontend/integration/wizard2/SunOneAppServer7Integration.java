/*
 * Sun ONE 7 integration that reads server.xml, finds the Java config element as a direct child of
 * its root, and builds start and stop commands from scripts in a bin directory beside the config
 * folder.
 */
package com.zendeno.frontend.integration.wizard2;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

public class SunOneAppServer7Integration extends AbstractSunOneIntegration {

   public SunOneAppServer7Integration(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   public String[] getFileExtensions() {
      return new String[] { "server.xml" };
   }

   public String getConfigFileName() {
      return "server.xml";
   }

   protected Element findConfigElement() {
      return rootElement.getChild(getJavaConfigElementName());
   }

   protected boolean usesSingleOption() {
      return true;
   }

   protected String getScriptCommand(String serverAction) {
      // The script sits in bin under the config file's grandparent; for example, action start
      // gives <grandparent>/bin/startserv on Unix and startserv.bat on Windows. If the canonical
      // path cannot be resolved, the command is null.
      File binDir = new File(configFile.getParentFile().getParentFile(), "bin");
      File startScript = new File(binDir, serverAction + "serv" + (os.isWindows() ? ".bat" : ""));
      try {
         return "\"" + startScript.getCanonicalPath() + "\"";
      } catch (IOException e) {
         return null;
      }
   }
}
