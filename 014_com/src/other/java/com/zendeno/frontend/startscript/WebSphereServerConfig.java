/*
 * Integrates a server configured through an XML server.xml file instead of a start script. The
 * chosen file is loaded as a JDOM tree, the genericJvmArguments attribute of jvmEntries under
 * processDefinitions in the Server element is set to the generated JVM arguments, and the tree is
 * saved. accepts spreads this over transitions: entering the document builder loads the config,
 * leaving the styles page shows instructions, and returning from the start-script page backs up
 * the file, modifies it and creates settings without start or shutdown commands. getBackupFile
 * returns the config file itself, so targetFile is the edited file.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.util.ModelObject;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.wizard.setup.ConfigSetupPage;
import com.zendeno.frontend.integration.wizard.setup.WebSphereConfigPage;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.util.List;

import org.jdom2.Element;

public class WebSphereServerConfig extends ConfigFileIntegration {
    private static final String serverElementName = "Server";
    private static final String jvmEntriesName = "jvmEntries";
    private static final String genericJvmArgsName = "genericJvmArguments";
    private static final String processDefsName = "processDefinitions";


    public WebSphereServerConfig(String type, String integrationType, String javaArgsVar) {
        super(type, integrationType, javaArgsVar);
    }

    @Override
    protected boolean usesStartScript() {
        return false;
    }

    /**
     * Stops at the first failure; the first two steps show their own error dialog, and accepts
     * then calls restoreOriginal.
     */
    private boolean modifyServerConfig() {
        Element server = findServerElement();
        if (server == null) {
            return false;
        }

        if (!addJvmArguments(server)) {
            return false;
        }
        return saveConfig();
    }

    private Element findServerElement() {
        Element server = null;
        // The root may itself be the Server element; otherwise only direct children are scanned,
        // and if several are named Server the last one wins.
        if (rootElement.getName().equals(serverElementName)) {
            server = rootElement;
        } else {
            for (Element child : (List<Element>)rootElement.getChildren()) {
                if (child.getName().equals(serverElementName)) {
                    server = child;
                }
            }
        }
        if (server == null) {
            IconLoader.showMessageDialog(session, "Invalid config file", "The file " + configFile2 + "\n" +
                    "does not seem to be a valid Websphere configuration file.", 0);
        }
        return server;
    }

    @Override
    public String getConfigFileName() {
        return "server.xml";
    }

    @Override
    protected ConfigSetupPage createDocumentBuilder(WizardContext session) {
        return new WebSphereConfigPage(session, this);
    }

    @Override
    protected File getBackupFile(File configFile) {
        // No separate backup file: the selected file is both source and target.
        return configFile;
    }

    @Override
    public boolean accepts(String currentPageName, String newPageName) {
        if ((currentPageName.equals(portSetup.getName()) || currentPageName.equals(documentStyles.getName()))
                && newPageName.equals(documentBuilder.getName())) {
            configFile2 = documentBuilder.getSelectedFile();
            targetFile = getBackupFile(configFile2);
            // Returning true here skips super.accepts for this transition.
            if (!loadConfig()) {
                restoreOriginal();
                return false;
            }
            return true;
        } else if (currentPageName.equals(documentStyles.getName()) && !newPageName.equals(startScriptSetup.getName())) {
            commandLine = getName() + " on " + getHostName();
            configFile2 = documentBuilder.getSelectedFile();
            targetFile = getBackupFile(configFile2);
            showInstructions();
        } else if (currentPageName.equals(startScriptSetup.getName()) && newPageName.equals(documentStyles.getName())) {
            // The backup is made before the tree is changed, so a failed modification can be
            // undone.
            backupConfig();
            if (!modifyServerConfig()) {
                restoreOriginal();
                return false;
            }
            // Start and shutdown commands are null because no start script launches this server.
            SessionConfig config = createSettings(commandLine, null, null);
            commandLine = config.getName();
            startScriptSetup.setSessionConfig(config);
        }
        return super.accepts(currentPageName, newPageName);
    }

    private boolean addJvmArguments(Element server) {
        // JDOM getChild returns only the first matching child, so later processDefinitions or
        // jvmEntries elements are ignored.
        Element processDefs = server.getChild(processDefsName);
        if (processDefs == null) {
            IconLoader.showMessageDialog(session, "Invalid config file", "The selected Websphere application server does not\n" +
                    "contain a " + processDefsName + " element.", 0);
            return false;
        }
        Element jvmEntries = processDefs.getChild(jvmEntriesName);
        if (jvmEntries == null) {
            IconLoader.showMessageDialog(session, "Invalid config file", "The " + processDefsName + " element of the selected Websphere application\n" +
                    "server does not contain a " + jvmEntriesName + " element.", 0);
            return false;
        }
        ModelObject.setAttribute(jvmEntries, genericJvmArgsName, buildCommandLine());
        return true;
    }

    @Override
    public void setSession(WizardContext session) {
        super.setSession(session);

        subItems = new WizardPage[] { remoteSetup, localSetup, wrapPage(configSetup), documentBuilder, wrapPage(portSetup), documentStyles, startScriptSetup };
    }

    @Override
    public String[] getConfigFiles() {
        return new String[] { "server.xml" };
    }

    @Override
    protected boolean isRequiresBackup() {
        return false;
    }

}
