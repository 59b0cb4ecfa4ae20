package com.zendeno.frontend.integration.wizard2;

import java.io.File;

/**
 * Integration with Sun App Server:
 *    the server is stopped with the stop-domain command.
 */
public class SunAppServerIntegration extends SunJavaSystemIntegration {

   public SunAppServerIntegration(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   /**
    * For "stop" the domain name is taken from the config file's grandparent directory, e.g.
    * domains/domain1/config/domain.xml gives domain1. All other operations are delegated to the
    * superclass.
    */
   protected String getScriptCommand(String op) {
      if (op.equals("stop")) {
         // Have to use the stop-domain command
         File domainDir = configFile.getParentFile().getParentFile();
         return "\"" + getStartScript().getPath() + "\" stop-domain \"" + domainDir.getName() + "\"";
      } else {
         return super.getScriptCommand(op);
      }
   }

   protected boolean warnsAboutStopScript() {
      return false;
   }
}
