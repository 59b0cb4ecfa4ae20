/*
 * Integrates with a server configured by a server.xml file by writing the profiling JVM arguments
 * into the XML. findServerElement accepts either a file whose root is the Server element or a root
 * with Server children, and records the server's name attribute. addJvmArguments walks from that
 * element through processDefinition and jvmEntries and sets the genericJvmArguments attribute
 * there. The recorded server name is appended to the start and stop commands, so those two methods
 * rely on findServerElement having run first.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.StringUtils;
import com.app.core.XmlSettingsBean;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.core.integration.appserver.wizard.ConfigurationStep;
import com.zendeno.frontend.core.integration.appserver.wizard.WebsphereConfigurationStep;

import java.io.File;
import java.util.List;

import org.jdom.Element;

public class WebsphereIntegration extends XmlServerIntegration {
    private static final String SERVER_ELEMENT = "Server";
    private static final String JVM_ENTRIES_ELEMENT = "jvmEntries";
    private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";

    /**
     * Set by findServerElement and quoted as the last argument of the start and stop commands.
     */
    private String serverName;

    public WebsphereIntegration(String type, String offlineConfigId, String oldType) {
        super(type, offlineConfigId, oldType);
    }

    protected Element findServerElement() {
        Element serverElement = null;

        // A root named Server means the user picked the server's own file.
        if (rootElement.getName().equals(SERVER_ELEMENT)) {
            // file selected directly
            serverElement = rootElement;
        } else {
            // The loop does not stop at the first match, so with several Server children the last
            // one is used.
            for (Element element : (List<Element>) rootElement.getChildren()) {
                if (element.getName().equals(SERVER_ELEMENT)) {
                    serverElement = element;
                }
            }
        }

        // Shows an error dialog and returns null when no Server element is found, in which case
        // serverName keeps its previous value.
        if (serverElement == null) {
            FrontendUtil.showMessage(
                parentComponent,
                "The file " + configFile + "\n" + "does not seem to be a valid Websphere configuration file.", 0);

            return null;
        }

        serverName = serverElement.getAttributeValue("name");

        return serverElement;
    }

    public String getConfigFileName() {
        return "server.xml";
    }

    protected ConfigurationStep createConfigurator(WizardDialog parentComponent) {
        return new WebsphereConfigurationStep(parentComponent, this);
    }

    /**
     * The selected file is used as is, without resolving it to another file.
     */
    protected File resolveFile(File file) {
        return file;
    }

    public boolean onStateChanged(String oldState, String newState) {
        // Only the move from the server type page to the config file page is handled here: the
        // selected file is validated, and an invalid one shows a message and blocks the move by
        // returning false. A valid file returns true without calling the superclass; every other
        // transition goes to the superclass.
        if (oldState.equals(serverTypePage.getName()) && newState.equals(configFilePage.getName())) {
            // check the selected XML file for validity

            configFile = configFilePage.getSelectedFile();
            resolvedFile = resolveFile(configFile);

            if (!validateConfiguration()) {
                showInvalidConfig();

                return false;
            }

            return true;
        }

        return super.onStateChanged(oldState, newState);
    }

    /**
     * Each missing level shows a message and returns false without touching the XML; otherwise
     * genericJvmArguments on jvmEntries is set to the full output of buildJvmArgs.
     */
    protected boolean addJvmArguments(Element serverElement) {
        Element processDefinition = serverElement.getChild("processDefinition");

        if (processDefinition == null) {
            FrontendUtil.showMessage(parentComponent,
                                    "The selected Websphere application server does not\n"
                                    + "contain a processDefinition element.",
                                    0);

            return false;
        }

        Element jvmEntries = processDefinition.getChild(JVM_ENTRIES_ELEMENT);

        if (jvmEntries == null) {
            FrontendUtil.showMessage(parentComponent,
                                    "The processDefinition element of the selected Websphere application\n"
                                    + "server does not contain a jvmEntries element.",
                                    0);

            return false;
        }

        XmlSettingsBean.setAttribute(jvmEntries, GENERIC_JVM_ARGUMENTS, buildJvmArgs());

        return true;
    }


    public void initialize(WizardDialog parentComponent) {
        super.initialize(parentComponent);

        this.items = new IntegrationItem[] {
            remote, installation, configFilePage, serverTypePage, jvm, port, startupMode,
            configSettings, summaryPage, sessionSettings
        };
    }

    public String[] getConfigFileNames() {
        return new String[] { "server.xml" };
    }

    protected String getStartCommand() {
        // For example "/opt/bin/startServer.sh" with server "server1" gives
        // "\"/opt/bin/startServer.sh\" \"server1\"".
        return '\"' + startCommandFile.getPath() + "\" \"" + serverName + "\"";
    }

    protected String getStopCommand() {
        String s = startFile.getPath();

        // Without "startServer" or "startNode" in the path no stop script can be derived, so null
        // is returned.
        if ((s.indexOf("startServer") == -1) && (s.indexOf("startNode") == -1)) {
            return null;
        }

        // Every occurrence is replaced, so "/opt/bin/startServer.sh" becomes
        // "/opt/bin/stopServer.sh", quoted and followed by the quoted server name.
        s = StringUtils.replaceAll(s, "startServer", "stopServer");
        s = StringUtils.replaceAll(s, "startNode", "stopNode");

        return '\"' + s + "\" \"" + serverName + "\"";
    }
}
