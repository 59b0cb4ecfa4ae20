/*
 * Sybase integration that edits Jaguar.props in place and generates a start script. isScriptValid
 * rewrites the bootclasspath and JVM options lines with the agent path and agent arguments, then
 * writes the same file back. isSessionValid copies serverstart.bat or serverstart.sh with header,
 * environment and footer lines inserted after its first line.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class SybaseIntegration extends StartScriptSession {

   public SybaseIntegration(String httpServer) {
      super(httpServer);
   }

   /**
    * Keeps the config path unchanged instead of deriving a separate profiled copy.
    */
   protected File toProfiledFile(File configFile) {
      return configFile;
   }

   public void initialize(WizardDialog wizard) {
      super.initialize(wizard);
      items = new IntegrationItem[] {
               remote,
               installation,
               serverOptions,
               startScriptGenerator,
               jvm,
               port,
               startupMode,
               configSettings,
               documentPage,
               sessionSettings
      };
   }

   protected String getScriptKind() {
      return "serverstart." + (os.isWindows() ? "bat" : "sh");
   }

   protected boolean isSessionValid() {
      List list = readLines(scriptFile);
      // A read failure returns false without showing a message.
      if (list == null)
         return false;
      List footerLines = getFooterLines(null);
      // Each block is inserted at index 1, so after the three calls the script reads: its original
      // first line, header, environment, footer, then the rest.
      list.addAll(1, footerLines);
      List environmentLines = buildEnvLines(
               os.getEnvVariable(), getInstallDir(),
               os.getPathSeparator()
               );
      list.addAll(1, environmentLines);
      List headerLines = getHeaderLines(null);
      list.addAll(1, headerLines);
      return writeScript(list, namedScriptFile);
   }


   protected boolean isScriptValid() {
      // The file chosen on the serverOptions page is both read and overwritten, because outputFile
      // is set to the same file.
      configFile = serverOptions.getSelectedPath();
      outputFile = configFile;
      LinkedList lines = readLines(configFile);
      if (lines == null)
         return false;
      // The || short-circuits: if the bootclasspath replacement fails, the options line is not
      // tried, an error is shown and nothing is written.
      if (!replaceInLines(lines,
                          "com.sybase.jaguar.server.jvm.bootclasspath=",
                          quoteForRegex("com.sybase.jaguar.server.jvm.bootclasspath=" +
                                        getAgentPath() + os.getPathSeparator()),
                                        false) ||
          !replaceInLines(lines,
                          "com.sybase.jaguar.server.jvm.options=",
                          quoteForRegex("com.sybase.jaguar.server.jvm.options=" +
                                        stripJvmFlags(buildAgentArgs())),
                                        false)) {
         showInvalidScriptError(configFile);
         return false;
      }
      return writeScript(lines, configFile);
   }

   protected String getServerName() {
      // The server command is just the generated script's path, with no arguments or quotes.
      return namedScriptFile.getPath();
   }

   protected String getServerPath() {
      return null;
   }

   public String[] getFileExtensions() {
      return new String[] { "props" };
   }

   public String getConfigFileName() {
      return "Jaguar.props";
   }

   private String stripJvmFlags(String agentArgs) {
      // Each flag is removed only together with its following space; for example, "-Xint -Xmx512m"
      // becomes "-Xmx512m".
      agentArgs = agentArgs.replaceAll("-Xint ", "");
      agentArgs = agentArgs.replaceAll("-classic ", "");
      return agentArgs;
   }

   protected String getStartCommandLabel() {
      return "server configuration";
   }
}
