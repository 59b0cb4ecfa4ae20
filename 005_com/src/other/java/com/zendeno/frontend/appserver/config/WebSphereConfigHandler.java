/*
 * Integrates WebSphere by writing the profiling start command into the genericJvmArguments
 * attribute of the jvmEntries element under Server/processDefinitions in server.xml. The file is
 * changed in place. accepts loads the XML tree when the config panel is entered from portSettings
 * or textStyles and shows the notice when leaving textStyles. When leaving sessionHelper for
 * textStyles, it backs up, patches and saves the file, then stores a session without a start
 * command. A malformed tree is reported in a dialog and the user is sent back to the config panel.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.listener.XmlSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.ConfigPanel;
import com.zendeno.frontend.integration.wizard.WebSpherePanel;
import com.zendeno.settings.SessionConfig2;

import java.io.File;

import org.jdom2.Element;

public class WebSphereConfigHandler extends ConfigFileHandler {
    private static final String SERVER_TAG              = "Server";
    private static final String JVM_ENTRIES_TAG         = "jvmEntries";
    private static final String GENERIC_JVM_ARGS_ATTR   = "genericJvmArguments";
    private static final String PROCESS_DEFINITIONS_TAG = "processDefinitions";


    public WebSphereConfigHandler(String integrationID) {
        super(integrationID);
    }

    @Override
    protected boolean shouldConvertPaths() {
        return false;
    }

    private boolean patchServerConfig() {
        Element element = findServerElement();
        // The condition short-circuits: without a Server element nothing is patched, and a failed
        // patch skips saving.
        if (element != null && patchJvmEntries(element)) {
            return saveConfigDocument();
        }
        return false;
    }

    private Element findServerElement() {
        Element found = null;
        // The root itself counts when it is a Server element; otherwise the last direct child
        // named Server is used, and deeper levels are not searched.
        if (rootElement.getName().equals(SERVER_TAG)) {
            found = rootElement;
        } else {
            for (Element child : rootElement.getChildren()) {
                if (child.getName().equals(SERVER_TAG)) {
                    found = child;
                }
            }
        }
        if (found == null) {
            // The error dialog is shown here, so callers only need to check for null.
            DialogUtil.showMessage(project, INVALID_CONFIG_FILE_ALERT,
                    FrontendMessages.buildText("websphere.config.file.error.message", "The file {0,comment:file path}\ndoes not seem to be a valid Websphere configuration file.").format(originalFile), 0);
            return null;
        }
        return found;
    }

    @Override
    public String getConfigFileName() {
        return "server.xml";
    }

    @Override
    protected ConfigPanel createPanel(IntegrationWizard wizard) {
        return new WebSpherePanel(wizard, this);
    }

    @Override
    protected File toProfiledFile(File file) {
        // Returns the same file, so the config is patched in place and showConfigNotice shows its
        // in-place variant.
        return file;
    }

    @Override
    public boolean accepts(String sourcePanel, String destinationPanel) {
        // Moving from textStyles to configPanel satisfies both this block and the next one, so the
        // file is loaded and the notice is shown in the same call.
        if ((sourcePanel.equals(portSettings.getName()) || sourcePanel.equals(textStyles.getName())) && destinationPanel.equals(configPanel.getName())) {
            originalFile = configPanel.getSelectedFile();
            targetFile = toProfiledFile(originalFile);
            if (!loadConfigDocument()) {
                reportFailure();
                return false;
            }
        }
        if (sourcePanel.equals(textStyles.getName()) && !destinationPanel.equals(sessionHelper.getName())) {
            description = getServerName() + " on " + getHostForSession();

            // The selection is read again so the notice uses the current file even when the load
            // block above did not run.
            originalFile = configPanel.getSelectedFile();
            targetFile = toProfiledFile(originalFile);
            showConfigNotice();
        }
        else if (sourcePanel.equals(sessionHelper.getName()) && destinationPanel.equals(textStyles.getName())) {
            // Because targetFile equals originalFile, the backup copies the file before any change
            // is written.
            backupConfigFile();

            if (!patchServerConfig()) {
                reportFailure();
                return false;
            }

            SessionConfig2 scp = buildSession(description, null, null);
            description = scp.getDescription();
            sessionHelper.setSession(scp);
        }
        return super.accepts(sourcePanel, destinationPanel);
    }

    private boolean patchJvmEntries(Element serverElement) {
        // Each missing level gets its own dialog naming the missing tag before the method returns
        // false.
        Element processDefsElement = serverElement.getChild(PROCESS_DEFINITIONS_TAG);
        if (processDefsElement == null) {
            DialogUtil.showMessage(project, INVALID_CONFIG_FILE_ALERT,
                    FrontendMessages.buildText("websphere.root.element.error.message", "The selected Websphere application server does not\n" +
                            "contain a {0,comment:XML tag} element.").format(PROCESS_DEFINITIONS_TAG), 0);
            return false;
        }
        Element jvm = processDefsElement.getChild(JVM_ENTRIES_TAG);
        if (jvm == null) {
            DialogUtil.showMessage(project, INVALID_CONFIG_FILE_ALERT,
                    FrontendMessages.buildText("websphere.nested.element.error.message",
                            "The {0,comment:XML tag} element of the selected Websphere application\n" +
                            "server does not contain a {1,comment:XML tag} element.").format(PROCESS_DEFINITIONS_TAG, JVM_ENTRIES_TAG), 0);
            return false;
        }

        // Only the in-memory tree changes here; patchServerConfig writes it to disk afterwards.
        XmlSettings.writeAttribute(jvm, GENERIC_JVM_ARGS_ATTR, buildStartCommand());
        return true;
    }

    @Override
    public void setProject(IntegrationWizard project) {
        super.setProject(project);

        components = new ConfigFileUtil[] { launchSettings, scriptSettings, filterStartScript(startScript), configPanel, filterPortSettings(portSettings), textStyles, sessionHelper };
    }

    @Override
    public String[] getConfigFiles() {
        return new String[] { "server.xml" };
    }

    @Override
    protected boolean needsRestart() {
        // showConfigNotice passes this on to the notice; it is false here, unlike the base class
        // default.
        return false;
    }
}
