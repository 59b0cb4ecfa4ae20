/*
 * WebSphere 6 integration that edits server.xml in place. After the start script step, the chosen
 * file is parsed, and later the Server element's processDefinitions/jvmEntries element gets the
 * JVM arguments as genericJvmArguments. findServerElement also records the server's name
 * attribute, which getServerName and getServerPath pass to the start and stop scripts, so it must
 * run before those commands are built. On Windows an extra step is added, and the instructions end
 * with a note about the Windows service.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.StringUtils;
import com.app.core.XmlSettingsBean;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.ConfigNoteStep;
import com.zendeno.frontend.integration.wizard.DeactivateServiceStep;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.LocateConfigFilePage;

import java.io.File;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom.Element;

public class WebSphere6Integration extends ProcessDefinitionConfig {
   private static final String SERVER_ELEMENT = "Server";
   private static final String JVM_ENTRIES_ELEMENT = "jvmEntries";
   private static final String GENERIC_JVM_ARGS_NAME = "genericJvmArguments";
   private static final String PROCESS_DEFINITIONS_ELEMENT = "processDefinitions";

   /**
    * Set by findServerElement; null until then, or if the Server element has no name attribute.
    */
   private String serverName;
   /**
    * Only created on Windows; on other systems the matching slot in items is null.
    */
   private DeactivateServiceStep profilerOption;

   public WebSphere6Integration(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   protected Element findServerElement() {
      Element result = null;
      // The root itself may be the Server element; otherwise its direct children are scanned and,
      // since the loop does not stop early, the last Server child wins.
      if (rootElement.getName().equals(SERVER_ELEMENT)) {
         result = rootElement;
      } else {
         for (Iterator iterator = rootElement.getChildren().iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            if (element.getName().equals(SERVER_ELEMENT))
               result = element;
         }
      }
      if (result == null) {
         FrontendUtil.showMessage(context, "The file " +
                          configFile + "\n" +
                          "does not seem to be a valid Websphere configuration file.",
                                         JOptionPane.ERROR_MESSAGE);
         return null;
      }
      serverName = result.getAttributeValue(NAME_ATTRIBUTE);
      return result;
   }

   public String getConfigFileName() {
      return "server.xml";
   }

   protected LocateConfigFilePage createPanel(WizardDialog wizard) {
      // Supplies a ConfigNoteStep in place of the default file page.
      return new ConfigNoteStep(wizard, this);
   }

   /**
    * No separate copy is made: outputFile equals configFile, so the file is changed in place and
    * buildInstructions shows the backup warning.
    */
   protected File toProfiledFile(File configFile) {
      return configFile;
   }

   public boolean isCompatible(String itemName, String nextItemName) {
      if (itemName.equals(startScriptGenerator.getName()) &&
               nextItemName.equals(serverOptions.getName())) {
         // For the pair (startScriptGenerator, serverOptions) the file is parsed right away; a
         // parse failure clears the path and shows the file page again.
         configFile = serverOptions.getSelectedPath();
         outputFile = toProfiledFile(configFile);
         if (!parseConfigFile()) {
            rollback();
            return false;
         }
         return true;
      } else
         return super.isCompatible(itemName, nextItemName);
   }

   protected boolean applyToProcessDefinition(Element processDefinition) {
      // The parameter is the Server element; only the first processDefinitions child and its first
      // jvmEntries child are used, and if either is missing an error is shown and the XML is left
      // unchanged.
      Element processDefinitionsElement =
               processDefinition.getChild(PROCESS_DEFINITIONS_ELEMENT);
      if (processDefinitionsElement == null) {
         FrontendUtil.showMessage(context,
                          "The selected Websphere application server does not\n" +
                           "contain a processDefinitions element.",
                          JOptionPane.ERROR_MESSAGE);
         return false;
      }
      Element jvmElement = processDefinitionsElement.getChild(JVM_ENTRIES_ELEMENT);
      if (jvmElement == null) {
         FrontendUtil.showMessage(context,
                          "The processDefinitions element of the selected Websphere application\n" +
                           "server does not contain a " + JVM_ENTRIES_ELEMENT + " element.",
                          JOptionPane.ERROR_MESSAGE);
         return false;
      }
      // genericJvmArguments receives the full output of buildJvmArgs.
      XmlSettingsBean.setAttribute(jvmElement, GENERIC_JVM_ARGS_NAME, buildJvmArgs());
      return true;
   }

   public void initialize(WizardDialog wizard) {
      super.initialize(wizard);
      if (os.isWindows()) {
         profilerOption = new DeactivateServiceStep(wizard);
      }
      items = new IntegrationItem[] {
               remote,
               installation,
               serverOptions,
               startScriptGenerator,
               jvm,
               port,
               startupMode,
               configSettings,
               profilerOption,
               documentPage,
               sessionSettings
      };
   }

   public String[] getFileExtensions() {
      return new String[] { "server.xml" };
   }

   protected String getServerName() {
      // For example, generated script /p/run.sh and server server1 give "/p/run.sh" "server1".
      return "\"" + namedScriptFile.getPath() + "\" \"" + serverName + "\"";
   }

   protected String getServerPath() {
      String path = scriptFile.getPath();
      // Both startServer and startNode scripts are accepted; for example, /p/bin/startNode.sh with
      // server s1 gives "/p/bin/stopNode.sh" "s1". Any other script name yields null.
      if ((path.indexOf("startServer") == -1) && (path.indexOf("startNode") == -1)) {
         return null;
      }
      path = StringUtils.replaceAll(path, "startServer", "stopServer");
      path = StringUtils.replaceAll(path, "startNode", "stopNode");
      return "\"" + path + "\" \"" + serverName + "\"";
   }

   protected void appendWarnings(DefaultStyledDocument doc) {
      // Hook called by buildInstructions after the in-place or copy text and before the session
      // note.
      appendText(doc,
                 "\n\nPlease make sure that the status of the Windows service for your Websphere service is set to \"Deactivated\".",
                 DocumentStyles.PLAIN_STYLE
                 );
      appendText(doc,
                       " Profiling will not work otherwise.",
                       DocumentStyles.BOLD_STYLE
                       );
   }
}
