/*
 * Writes the profiling command line into the genericJvmArguments attribute of the jvmEntries
 * element, found under Server and then processDefinitions in a server.xml file. accepts drives it.
 * Moving to the handler page from the port settings or the script editor loads the XML into
 * rootElement. Leaving the script editor fixes the target file and the session name. Going from
 * profiling options to the script editor backs up, patches and saves the file, then prepares the
 * session. The file is changed in place, because toProfiledFile returns its argument.
 */
package com.zendeno.frontend.appserver.integration;

import com.welneria.framework.util.XmlAttributes;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.appserver.wizard.ConfigFilePanel;
import com.zendeno.frontend.appserver.wizard.WebSphereConfigPanel;

import java.io.File;

import javax.swing.JOptionPane;

import org.jdom2.Element;

public class WebsphereIntegration extends AbstractConfigFilePage {

    private static final String SERVER_TAG = "Server";
    private static final String JVM_ENTRIES_TAG = "jvmEntries";
    private static final String GENERIC_JVM_ARGS_TAG = "genericJvmArguments";
    private static final String PROCESS_DEFINITIONS_TAG = "processDefinitions";

    public WebsphereIntegration(String name, String binaryName, String pathProperty) {
        super(name, binaryName, pathProperty);
    }

    @Override
    protected boolean isPathQuoted() {
        return false;
    }

    /**
     * Saves only when both the Server element and the nested jvmEntries element were found. Each
     * missing piece has already shown its own dialog, so callers just cancel.
     */
    private boolean patchServerConfig() {
        Element serverElement = findServerElement();
        if (serverElement != null) {
            if (patchJvmEntries(serverElement))
                return saveDocument();
        }
        return false;
    }

    /**
     * The root itself counts if it is named Server. Otherwise the direct children are scanned
     * without stopping, so with several Server children the last one wins; deeper descendants are
     * not searched.
     */
    private Element findServerElement() {
        Element serverElement = null;
        if (rootElement.getName().equals(SERVER_TAG)) {
            serverElement = rootElement;
        }
        else {
            for (Element child : rootElement.getChildren()) {
                if (child.getName().equals(SERVER_TAG)) {
                    serverElement = child;
                }
            }
        }
        // A null result is reported as an invalid file here, so callers need not show another
        // message.
        if (serverElement == null) {
            DialogUtil.showMessage(context, invalidConfigFileAlert,
                    FrontendMessages.buildText("websphere.config.file.error.message", 
                            "The file {0,comment:file path}\n" + 
                            "does not seem to be a valid Websphere configuration file.")
                        .format(selectedFile), JOptionPane.ERROR_MESSAGE);
        }
        return serverElement;
    }

    @Override
    public String getFileName() {
        return "server.xml";
    }

    @Override
    protected ConfigFilePanel createPanel(WizardContext context) {
        return new WebSphereConfigPanel(context, this);
    }

    @Override
    protected File toProfiledFile(File script) {
        return script;
    }

    @Override
    public boolean accepts(String currentPageName, String nextPageName) {
        // When the next page is handler and the current one is the port settings or the script
        // editor, the XML is loaded so that rootElement reflects the file to be patched. A failed
        // load cancels setup and blocks the move.
        if ((currentPageName.equals(portSettings.getName()) || currentPageName.equals(scriptEditor.getName())) && nextPageName.equals(handler.getName())) {
            selectedFile = handler.getSelectedFile();
            outputFile = toProfiledFile(selectedFile);
            if (!loadDocument()) {
                cancelSetup();
                return false;
            }
        }

        if (currentPageName.equals(scriptEditor.getName()) && !nextPageName.equals(profilingOptions.getName())) {
            // Sets the default session name, in the form "name on host", and the target file
            // before the notice is shown.
            configName = getName() + " on " + getSessionHost();
            selectedFile = handler.getSelectedFile();
            outputFile = toProfiledFile(selectedFile);
            showConfigNotice();
        }
        else if (currentPageName.equals(profilingOptions.getName()) && nextPageName.equals(scriptEditor.getName())) {
            // The backup is made before patchServerConfig saves over the same file.
            backupFile();
            if (!patchServerConfig()) {
                cancelSetup();
                return false;
            }

            // null is passed for the bin path, in line with isEditable returning false for this
            // integration.
            SessionConfig config = createSettings(configName, null, null);
            configName = config.getName();
            profilingOptions.prepareSession(config);
        }

        return super.accepts(currentPageName, nextPageName);
    }

    /**
     * JDOM getChild returns the first direct child of that name in no namespace, so only the first
     * processDefinitions and its first jvmEntries are touched. The attribute is set to the freshly
     * built command line.
     */
    private boolean patchJvmEntries(Element serverElement) {
        Element processDefinitionsElement = serverElement.getChild(PROCESS_DEFINITIONS_TAG);
        if (processDefinitionsElement == null) {
            DialogUtil.showMessage(context, invalidConfigFileAlert,
                    FrontendMessages.buildText("websphere.root.element.error.message", 
                            "The selected Websphere application server does not\n" + 
                            "contain a {0,comment:XML tag} element.")
                        .format(PROCESS_DEFINITIONS_TAG),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Element jvmEntriesElement = processDefinitionsElement.getChild(JVM_ENTRIES_TAG);
        if (jvmEntriesElement == null) {
            DialogUtil.showMessage(context, invalidConfigFileAlert,
                    FrontendMessages.buildText("websphere.nested.element.error.message", 
                            "The {0,comment:XML tag} element of the selected Websphere application\n" + 
                            "server does not contain a {1,comment:XML tag} element.")
                        .format(PROCESS_DEFINITIONS_TAG, JVM_ENTRIES_TAG),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String commandLine = buildCommandLine();
        XmlAttributes.setAttribute(jvmEntriesElement, GENERIC_JVM_ARGS_TAG, commandLine);

        return true;
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);

        steps = new WizardPage[] {
                remoteSettings,
                installPaths,
                filterSyncSettings(syncSettings),
                handler,
                filterPortSettings(portSettings), 
                scriptEditor,
                profilingOptions,
                };
    }

    /**
     * Returns a new array on each call, so no list is shared between callers.
     */
    @Override
    public String[] getFileNames() {
        return new String[] {"server.xml"};
    }

    @Override
    protected boolean isEditable() {
        return false;
    }
}
