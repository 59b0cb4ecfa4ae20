/*
 * WebSphere 4 integration driven by server-cfg.xml. Once the file is picked, its nodes fill the
 * node selector, and the chosen server element later receives the JVM arguments as the
 * commandLineArguments attribute of its processDefinition child. The edited XML is written,
 * without an XML declaration, to a separate profiled copy. The start and stop commands pass that
 * copy with -configFile, and the start command also passes the selected node and server names. In
 * the wizard's item list, the node step sits between the file page and the start script step.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.StringUtils;
import com.app.core.XmlSettingsBean;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.NodeServerStep;
import com.zendeno.frontend.integration.wizard.NodeServerStep.WebsphereItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import org.jdom.Element;

public class WebSphere4Integration extends ProcessDefinitionConfig {
   private static final String NODES_ELEMENT = "nodes";
   private static final String SERVERS_ELEMENT = "servers";
   private static final String COMMAND_LINE_ARGS_NAME = "commandLineArguments";
   /**
    * Same text as COMMAND_LINE_ARGS_NAME, but used as an element name rather than an attribute
    * name.
    */
   private static final String COMMAND_LINE_ARGS_KEY = "commandLineArguments";

   /**
    * Created in initialize; holds the node and server choices that findServerElement and
    * getServerName read.
    */
   protected NodeServerStep nodeSelector;

   public WebSphere4Integration(String descriptionId, String nameId, String classNameId) {
      super(descriptionId, nameId, classNameId);
   }

   protected Element findServerElement() {
      // Expects a server to have been chosen in nodeSelector; its wrapped element is what
      // applyToProcessDefinition edits.
      return nodeSelector.getSelectedServer().getElement();
   }

   public String getConfigFileName() {
      return "server-cfg.xml";
   }

   public ComboBoxModel buildServerModel(Element nodeElement) {
      // One item per servers child of the given node, in document order; a node with none gives an
      // empty model.
      DefaultComboBoxModel serverModel = new DefaultComboBoxModel();
      List servers = nodeElement.getChildren(SERVERS_ELEMENT);
      for (Iterator iter = servers.iterator(); iter.hasNext();) {
         WebsphereItem item = new WebsphereItem((Element) iter.next());
         serverModel.addElement(item);
      }
      return serverModel;
   }

   private boolean loadNodes() {
      // parseConfigFile shows its own error message and leaves rootElement null on failure.
      if (!parseConfigFile()) {
         return false;
      }
      List nodes = rootElement.getChildren(NODES_ELEMENT);
      // Only direct children of the root named nodes count, so a file without them is rejected
      // here.
      if (nodes.size() == 0) {
         FrontendUtil.showMessage(context, "The file " +
                          configFile + "\n" +
                          "does not contain any Websphere nodes.",
                                         JOptionPane.ERROR_MESSAGE);
         return false;
      }
      List items = new ArrayList(nodes.size());
      for (Iterator iter = nodes.iterator(); iter.hasNext();) {
         WebsphereItem item = new WebsphereItem((Element) iter.next());
         items.add(item);
      }
      nodeSelector.setNodeModel(new DefaultComboBoxModel(items.toArray()));
      return true;
   }

   public boolean isCompatible(String previousItem, String nextItem) {
      // As soon as the xml file has been specified, the file can be parsed
      // populate the model of the node selection combo box.
      if (previousItem.equals(nodeSelector.getName()) &&
               nextItem.equals(serverOptions.getName())) {
         // Runs for the step pair (nodeSelector, serverOptions): the path is read, the output copy
         // is chosen and the nodes are loaded. On failure, rollback clears the path and shows the
         // file page again, and false is returned.
         configFile = serverOptions.getSelectedPath();
         // toProfiledFile is not overridden here, so the output is a separate copy, e.g.
         // server-cfg.xml becomes server-cfg_zendeno.xml.
         outputFile = toProfiledFile(configFile);
         if (!loadNodes()) {
            rollback();
            return false;
         }
         return true;
      } else
         return super.isCompatible(previousItem, nextItem);
   }

   protected boolean applyToProcessDefinition(Element rootElement) {
      // The parameter is the selected server element and shadows the rootElement field; only its
      // first processDefinition child is edited.
      Element processDefinition = rootElement.getChild("processDefinition");
      if (processDefinition == null) {
         FrontendUtil.showMessage(context,
                          "The selected Websphere application server does not\n" +
                           "contain a processDefinition element.",
                          JOptionPane.ERROR_MESSAGE);
         return false;
      }
      // The JVM arguments from buildJvmArgs are stored as the commandLineArguments attribute of
      // processDefinition.
      XmlSettingsBean.setAttribute(processDefinition,
                       COMMAND_LINE_ARGS_NAME,
                       buildJvmArgs());
      // removeChild drops the first commandLineArguments element directly under the server
      // element, if there is one.
      rootElement.removeChild(COMMAND_LINE_ARGS_KEY);
      return true;
   }

   protected boolean omitXmlDeclaration() {
      // True makes writeConfigFile leave out the XML declaration in the written file.
      return true;
   }

   public void initialize(WizardDialog wizard) {
      super.initialize(wizard);
      // Created here because it needs the wizard; it is placed right after serverOptions in items.
      nodeSelector = new NodeServerStep(wizard, this);
      items = new IntegrationItem[] {
               remote,
               installation,
               serverOptions,
               nodeSelector,
               startScriptGenerator,
               jvm,
               port,
               startupMode,
               configSettings,
               documentPage,
               sessionSettings
      };
   }

   public String[] getFileExtensions() {
      return new String[] { "xml" };
   }

   /**
    * Example result: "\"/x/startServer.sh\" -configFile \"/x/server-cfg_zendeno.xml\" -nodeName
    * \"n1\" -serverName \"s1\"". It points at outputFile, so the server starts with the profiled
    * copy.
    */
   protected String getServerName() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("\"");
      buffer.append(namedScriptFile.getPath()).append("\" ");
      buffer.append("-configFile \"");
      buffer.append(outputFile.getPath()).append("\" ");
      buffer.append("-nodeName \"");
      buffer.append(nodeSelector.getSelectedNode().toString()).append("\" ");
      buffer.append("-serverName \"");
      buffer.append(nodeSelector.getSelectedServer().toString()).append("\"");
      return buffer.toString();
   }

   protected String getServerPath() {
      String path = scriptFile.getPath();
      // Without startServer in the script path there is no stop command, and null is returned.
      if (path.indexOf("startServer") == -1) {
         return null;
      }
      // Every occurrence is replaced; for example, /x/bin/startServer.sh with output
      // /x/server-cfg_zendeno.xml gives "/x/bin/stopServer.sh" -configFile
      // "/x/server-cfg_zendeno.xml".
      path = StringUtils.replaceAll(path, "startServer", "stopServer");
      StringBuffer buffer = new StringBuffer();
      buffer.append("\"");
      buffer.append(path).append("\" ");
      buffer.append("-configFile \"");
      buffer.append(outputFile.getPath()).append("\"");
      return buffer.toString();
   }
}
