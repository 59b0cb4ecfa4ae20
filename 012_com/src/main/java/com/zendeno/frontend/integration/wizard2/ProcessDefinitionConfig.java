/*
 * Shared flow for the WebSphere integrations whose start script is startServer.bat or
 * startServer.sh. isSessionValid copies that script into namedScriptFile with header, environment
 * and footer blocks spliced in before the first real command, then marks the copy executable,
 * showing a message if reading or writing fails. isScriptValid asks the subclass for the server
 * element, lets it put the JVM arguments into its process definition, and saves the XML through
 * writeConfigFile. A null element or a rejected edit stops before anything is written.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;


import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;

import org.jdom.Element;

/**
 * Common base class for the Websphere integrations.
 */
public abstract class ProcessDefinitionConfig extends StartScriptSession {
   public static final String NAME_ATTRIBUTE = "name";

   protected static final String PROCESS_DEFINITION_ELEMENT = "processDefinition";

   public ProcessDefinitionConfig(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   protected abstract Element findServerElement();

   protected abstract boolean applyToProcessDefinition(Element processDefinition);

   protected boolean needsQuoting() {
      return false;
   }

   protected String getScriptKind() {
      return "startServer." + (os.isWindows() ? "bat" : "sh");
   }

   protected boolean isSessionValid() {
      List lines = readLines(scriptFile);
      if (lines == null) {
         FrontendUtil.showMessage(context, "An error occured while reading " + scriptFile,
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      }
      int insertIndex = findInsertIndex(lines);
      // All three blocks go in at the same index, so inserting the footer first, then the
      // environment, then the header leaves them in the order header, environment, footer, ahead
      // of the original first command.
      List list = getFooterLines(null);
      lines.addAll(insertIndex, list);
      List environmentLines = buildEnvLines(os.getEnvVariable(), getInstallDir(),
                                            os.getPathSeparator());
      lines.addAll(insertIndex, environmentLines);
      List headerLines = getHeaderLines(null);
      lines.addAll(insertIndex, headerLines);
      if (!writeScript(lines, namedScriptFile)) {
         FrontendUtil.showMessage(context, "An error occured while writing " + namedScriptFile,
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      }
      makeExecutable(namedScriptFile);
      return true;
   }

   // Index of the first line that is neither blank nor a comment
   protected int findInsertIndex(List<String> lines) {
      String commentPrefix = os.getCommentPrefix();
      // Lines are lower-cased before the prefix tests, and a comment prefix led by @ counts as a
      // comment too.
      String commentPrefix2 = "@" + commentPrefix;
      int insertIndex = -1;
      for (ListIterator it = lines.listIterator(); it.hasNext();) {
         String currentLine = ((String) it.next()).toLowerCase();
         if (!currentLine.startsWith(commentPrefix) &&
                  !currentLine.startsWith(commentPrefix2) &&
                  currentLine.trim().length() > 0) {
            insertIndex = it.previousIndex();
            break;
         }
      }
      // If the list is empty or every line is blank or a comment, the blocks go at the end; for
      // example, two comment lines and one blank line give 3.
      if (insertIndex == -1) {
         insertIndex = lines.size();
      }
      return insertIndex;
   }

   protected boolean isScriptValid() {
      Element server = findServerElement();
      // A null server element or a rejected edit returns false before writeConfigFile runs, so the
      // file on disk is left as it was.
      if ((server == null) || !applyToProcessDefinition(server)) {
         return false;
      }
      return writeConfigFile();
   }
}
