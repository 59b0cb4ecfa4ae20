/*
 * Integrates profiling into a WebSphere server through two edits. Lines read from the server start
 * script get profiling environment lines inserted after the leading comments and are written to
 * the profiling file. The server.xml Server element gets the launch command as its generic JVM
 * arguments. writeConfiguration handles the script and applyConfiguration the XML, where
 * findServerElement records the server name that getStartArgs and getStopArgs pass to the scripts.
 * setWizard fixes the page order, adding the service deactivation page only on Windows, and
 * appendWarning repeats that warning in the summary.
 */
package com.zendeno.frontend.startscript;

import static com.zendeno.frontend.integration.console.SummaryStep.BOLD_STYLE;
import static com.zendeno.frontend.integration.console.SummaryStep.PLAIN_STYLE;

import com.welneria.framework.platform.Item;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.ConfigFileLocatorPage;
import com.zendeno.frontend.integration.console.DeactivateServiceStep;
import com.zendeno.frontend.integration.console.WebsphereTemplateStep;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.Element;

public class WebSphereServerXml extends ServerConfigurator {
    private static final String NAME_ATTRIBUTE = "name";
    private static final String SERVER_ELEMENT = "Server";
    private static final String JVM_ENTRIES_ELEMENT = "jvmEntries";
    private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";
    private static final String PROCESS_DEFINITIONS = "processDefinitions";

    /**
     * Set from the Server element's name attribute by findServerElement; until then it is null.
     */
    private String serverName;
    private DeactivateServiceStep deactivateStep;

    public WebSphereServerXml(String name, String docKey, String typeId) {
        super(name, docKey, typeId);
    }

    protected boolean isSetupSupported() {
        return false;
    }

    @Override
    protected String getStartScriptName() {
        return "startServer." + (platform.isWindows() ? "bat" : "sh");
    }

    @Override
    protected boolean writeConfiguration() {
        // A null list means reading failed; the user sees an error dialog and the method returns
        // false without writing anything.
        List lineList = readLines(startScript);
        if (lineList == null) {
            FrontendUtil.showMessage(this.wizard, "An error occurred while reading " + startScript,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // each block is inserted at the same index, so the last one added ends up first
        int index = findInsertIndex(lineList);
        lineList.addAll(index, getHeaderLines(null));
        lineList.addAll(index, buildEnvLines(platform.getLibraryPathVariable(), getBinDir(), platform.getPathSeparator()));
        lineList.addAll(index, getFooterLines(null));

        // The edited lines go to profilingFile; startScript itself is not written by this method.
        if (!writeLines(lineList, profilingFile)) {
            FrontendUtil.showMessage(this.wizard, "An error occurred while writing " + profilingFile,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    // index of the first line that is neither blank nor a comment, or the end of the list
    private int findInsertIndex(List lineList) {
        String commentPrefix = platform.getCommentPrefix();
        String atPrefix = "@" + commentPrefix;
        // Stays -1 when every line is blank or a comment, which puts the insert at the end of the
        // list.
        int index = -1;
        for (ListIterator listIterator = lineList.listIterator(); listIterator.hasNext();) {
            // Because each line is lowercased, a lowercase prefix also catches uppercase comments,
            // while a line with whitespace before the prefix counts as code. Example with prefix
            // #: lines "# set up", "", "export X=1" give index 2.
            String line = ((String) listIterator.next()).toLowerCase();
            if (!line.startsWith(commentPrefix) && !line.startsWith(atPrefix)) {
                if (line.trim().length() > 0) {
                    index = listIterator.previousIndex();
                    break;
                }
            }
        }
        if (index == -1) {
            index = lineList.size();
        }
        return index;
    }

    @Override
    protected boolean applyConfiguration() {
        Element websphereElement = findServerElement();
        if (websphereElement != null) {
            if (applyJvmArguments(websphereElement)) {
                return writeConfig();
            }
        }
        return false;
    }

    private Element findServerElement() {
        Element websphereElement = null;
        // The Server element may be the root itself or a direct child of it; when several children
        // are named Server, the last one wins because the loop does not stop.
        if (rootElement.getName().equals(SERVER_ELEMENT)) {
            websphereElement = rootElement;
        } else {
            for (Element element : rootElement.getChildren()) {
                if (element.getName().equals(SERVER_ELEMENT)) {
                    websphereElement = element;
                }
            }
        }
        if (websphereElement == null) {
            FrontendUtil.showMessage(this.wizard,
                    "The file " + originalFile + "\n" +
                    "does not seem to be a valid Websphere configuration file.",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // May be null if the element has no name attribute, in which case the start and stop
        // arguments quote the text null.
        serverName = websphereElement.getAttributeValue(NAME_ATTRIBUTE);
        return websphereElement;
    }

    @Override
    public String getConfigFileName() {
        return "server.xml";
    }

    @Override
    protected ConfigFileLocatorPage createPanel(WizardContext ctx) {
        return new WebsphereTemplateStep(ctx, this);
    }

    @Override
    protected File resolveFile(File file) {
        return file;
    }

    @Override
    public boolean accepts(String id, String panelId) {
        // Intercepts only the transition from the change step with the config file chooser panel;
        // originalFile and generatedFile end up the same file because resolveFile returns its
        // argument.
        if (id.equals(this.changedStep.getName()) && panelId.equals(this.configFileChooser.getName())) {
            originalFile = configFileChooser.getSelectedFile();
            generatedFile = resolveFile(originalFile);

            // An invalid selection resets the parsed element and is rejected; all other
            // transitions are decided by the superclass.
            if (!isConfigValid()) {
                resetElement();
                return false;
            }
            return true;
        }
        return super.accepts(id, panelId);
    }

    private boolean applyJvmArguments(Element websphereElement) {
        Element processDefinitionsElement = websphereElement.getChild(PROCESS_DEFINITIONS);
        if (processDefinitionsElement == null) {
            FrontendUtil.showMessage(wizard,
                "The selected Websphere application server does not\n" +
                "contain a processDefinitions element.",
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
        Element jvmEntriesElement = processDefinitionsElement.getChild(JVM_ENTRIES_ELEMENT);
        if (jvmEntriesElement == null) {
            FrontendUtil.showMessage(wizard,
                    "The processDefinitions element of the selected Websphere application\n" +
                    "server does not contain a jvmEntries element.",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Both processDefinitions and jvmEntries must exist, or a dialog names the missing one;
        // the launch command is then set as genericJvmArguments through Item.setAttribute.
        Item.setAttribute(jvmEntriesElement, GENERIC_JVM_ARGUMENTS, getLaunchCommand());
        return true;
    }

    @Override
    public void setWizard(WizardContext ctx) {
        super.setWizard(ctx);
        // On other platforms deactivateStep is not created, so its slot in subTypes is null.
        if (platform.isWindows()) {
            deactivateStep = new DeactivateServiceStep(ctx);
        }

        // Page order for this server type: the deactivation page comes after the port step and
        // before documentStyles and commandStep.
        subTypes = new WizardPage[] {
            hostStep,
            installationStep,
            filterConfigStep(configStep),
            configFileChooser,
            changedStep,
            filterPortStep(portStep),
            deactivateStep,
            documentStyles,
            commandStep
        };
    }

    @Override
    public String[] getConfigFileNames() {
        return new String[] { "server.xml" };
    }

    @Override
    protected String getStartArgs() {
        // Example: a profiling file /opt/was/bin/profile.sh and server server1 give
        // "/opt/was/bin/profile.sh" "server1".
        return "\"" + profilingFile.getPath() + "\" \"" + serverName + "\"";
    }

    @Override
    protected String getStopArgs() {
        String path = startScript.getPath();
        // Derives the stop script from the start script path, e.g. .../startServer.sh becomes
        // .../stopServer.sh and startNode becomes stopNode. A path containing neither yields null,
        // and the check is case-sensitive.
        if (path.contains("startServer") || path.contains("startNode")) {
            path = StringUtils.replaceAll(path, "startServer", "stopServer");
            path = StringUtils.replaceAll(path, "startNode", "stopNode");
            return "\"" + path + "\" \"" + serverName + "\"";
        } else {
            return null;
        }
    }

    @Override
    protected void appendWarning(DefaultStyledDocument doc) {
        // Only on Windows, matching the platform check in setWizard that adds the
        // DeactivateServiceStep page.
        if (platform.isWindows()) {
            appendText(doc, "\n\nPlease make sure that the startup type of the Windows service for your" +
                " Websphere service is set to \"Disabled\".",
                PLAIN_STYLE);
            appendText(doc, " Profiling will not work otherwise.", BOLD_STYLE);
        }
    }
}
