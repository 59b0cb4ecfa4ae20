/*
 * Drives the wizard for a server whose settings live in a "server.xml" file, which the wizard
 * edits instead of launching anything. handleStepTransition checks the chosen file when the user
 * moves onto the file step. When the user moves from the session step to the server step, it
 * validates the parsed XML, writes the JVM arguments into it and creates the session.
 * findServerElement and validateAndApplyJvmArgs walk rootElement down the Server,
 * processDefinitions and jvmEntries path. At the first missing element they show an error dialog
 * and return a failure value.
 */
package com.zendeno.frontend.integration.server;

import com.welneria.framework.xml.AbstractXmlSettings;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.wizard.ConfigFileStep;
import com.zendeno.frontend.integration.core.wizard.ConfigurationStep;

import java.io.File;

import javax.swing.JOptionPane;

import org.jdom2.Element;

public class WebSphereIntegrationStep extends ServerConfigStep
{
    private static final String SERVER_TAG = "Server";
    private static final String JVM_ENTRIES_TAG = "jvmEntries";
    private static final String GENERIC_JVM_ARGS_TAG = "genericJvmArguments";
    private static final String PROCESS_DEFINITIONS_TAG = "processDefinitions";

    public WebSphereIntegrationStep(String className)
    {
        super(className);
    }

    @Override
    protected boolean supportsAutoLaunch()
    {
        return false;
    }

    private boolean hasValidServerConfig()
    {
        // The JVM arguments are written before isWebSphereConfigValid is asked, so the element
        // tree has already changed when that check runs.
        Element serverElement = findServerElement();
        if (serverElement == null || !validateAndApplyJvmArgs(serverElement)) {
            return false;
        }

        if (!isWebSphereConfigValid()) {
            return false;
        }

        return true;
    }

    private Element findServerElement()
    {
        Element serverElement = null;
        // The root itself may be the Server element. Otherwise only its direct children are
        // searched, and because the loop never stops early, the last child named Server is the one
        // used.
        if (rootElement.getName().equals(SERVER_TAG)) {
            serverElement = rootElement;
        } else {
            for (Element child : rootElement.getChildren()) {
                if (child.getName().equals(SERVER_TAG)) {
                    serverElement = child;
                }
            }
        }

        if (serverElement == null) {
            DialogUtil.showMessage(parentWindow, dialogTitle, FrontendMessages.buildText("websphere.config.file.error.message",
                            "The file {0,comment:file path}\n" +
                            "does not seem to be a valid Websphere configuration file."
                            ).format(configFile),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } else {
            return serverElement;
        }
    }

    @Override
    public String getConfigFileName()
    {
        return "server.xml";
    }

    @Override
    protected ConfigFileStep createStep(IntegrationWizard wizard)
    {
        return new ConfigurationStep(wizard, this);
    }

    @Override
    protected File resolveFile(File configFile) {
        return configFile;
    }

    @Override
    public boolean handleStepTransition(String oldStep, String newStep)
    {
        // Entering the file step from the locate step or the server step reads the file again.
        // Returning false after resetState keeps the wizard on its current step.
        if ((oldStep.equals(locateStep.getName()) || oldStep.equals(serverStep.getName())) && newStep.equals(fileStep.getName())) {
            configFile = fileStep.getFile();
            resolvedFile = resolveFile(configFile);
            if (!isFileValid()) {
                resetState();
                return false;
            }
        }
        // Leaving the server step for any step other than the session step rebuilds the default
        // session name in the form "<display name> on <host name>". It also reloads the file so
        // the display matches the current choice.
        if (oldStep.equals(serverStep.getName()) && !newStep.equals(sessionStep.getName())) {
            sessionName = getDisplayName() + " on " + getHostName();
            configFile = fileStep.getFile();
            resolvedFile = resolveFile(configFile);
            updateDisplay();
        } else if (oldStep.equals(sessionStep.getName()) && newStep.equals(serverStep.getName())) {
            // refreshFields runs before the XML check so that the values written into jvmEntries
            // come from the current entries. createSession may hand back a different name, so
            // sessionName is taken from its result.
            refreshFields();
            if (!hasValidServerConfig()) {
                resetState();
                return false;
            }
            SessionConfig sessionConfig = createSession(sessionName, null, null);
            sessionName = sessionConfig.getName();
            sessionStep.setSession(sessionConfig);
        }
        return super.handleStepTransition(oldStep, newStep);
    }

    private boolean validateAndApplyJvmArgs(Element serverElement)
    {
        Element processDefinitions = serverElement.getChild(PROCESS_DEFINITIONS_TAG);
        if (processDefinitions == null) {
            DialogUtil.showMessage(parentWindow, dialogTitle,
                    FrontendMessages.buildText("websphere.root.element.error.message",
                            "The selected Websphere application server does not\n" +
                            "contain a {0,comment:XML tag} element."
                    ).format(PROCESS_DEFINITIONS_TAG),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Element jvmEntries = processDefinitions.getChild(JVM_ENTRIES_TAG);
        if (jvmEntries == null) {
            DialogUtil.showMessage(parentWindow, dialogTitle,
                    FrontendMessages.buildText("websphere.nested.element.error.message",
                            "The {0,comment:XML tag} element of the selected Websphere application\n" +
                            "server does not contain a {1,comment:XML tag} element."
                    ).format(PROCESS_DEFINITIONS_TAG, JVM_ENTRIES_TAG),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // writeValue stores the result of getJvmArguments() as the genericJvmArguments value of
        // jvmEntries, which changes the parsed element tree.
        AbstractXmlSettings.writeValue(jvmEntries, GENERIC_JVM_ARGS_TAG, getJvmArguments());
        return true;
    }

    @Override
    public void init(IntegrationWizard wizard)
    {
        super.init(wizard);
        // The list has no wrapper or executable step, which matches requiresExecutable returning
        // false. fileStep is where the user picks server.xml.
        steps = new IntegrationStep[] {
                defaultStep,
                nameStep,
                stepFor(configNameStep),
                fileStep,
                stepFor(locateStep),
                serverStep,
                sessionStep
        };
    }

    @Override
    public String[] getConfigFileNames() {
        return new String[] {"server.xml"};
    }

    @Override
    protected boolean requiresExecutable()
    {
        return false;
    }
}
