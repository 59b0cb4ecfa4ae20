/*
 * Integration for a server whose configuration is domain.xml. It finds java-config inside the
 * config named "server-config" under configs, and writes each JVM option as its own element with
 * no native library path attribute. It adds a wizard page for choosing the asadmin script. When
 * the name step changes, that choice and the derived script copy are recorded. checkPrerequisites
 * copies the chosen script with extra lines inserted, and the start command runs that copy with
 * start-domain. There is no stop command, and the warnings text tells the user about this.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.integration.IntegrationFiles;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.StartScriptPage;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;

import org.jdom.Element;

/**
 * Integration for SunJavaSystem.
 */
public class SunJavaSystemIntegration extends AbstractSunOneIntegration {
    private static final String CONFIGS_ELEMENT = "configs";

    private static final String CONFIG_ELEMENT = "config";
    private static final String NAME_ATTRIBUTE2 = "name";

    private static final String SERVER_CONFIG_NAME = "server-config";

    /**
     * Wizard page where the user selects the asadmin script.
     */
    private StartScriptPage asadminItem;

    private File domainFile;
    private File startScript;

    public SunJavaSystemIntegration(String name, String host, String port) {
        super(name, host, port);
    }

    public SunJavaSystemIntegration(File integrationFile, String customOptions) {
        super(integrationFile, customOptions);
    }

    public String[] getFileExtensions() {
        return new String[]{"domain.xml"};
    }

    public String getConfigFileName() {
        return "domain.xml";
    }

    public void initialize(WizardDialog wizardDialog) {
        super.initialize(wizardDialog);
        // Chooses "asadmin.bat" on Windows and "asadmin.sh" on other systems.
        String asadminBase = "asadmin." + (os.isWindows() ? "bat" : "sh");
        asadminItem = new StartScriptPage(wizardDialog, this, asadminBase);

        // Puts the script page right after the file page and before the server page.
        items = new IntegrationItem[]{typeItem, installItem, fileItem, asadminItem, serverItem, versionItem, startupItem, optionsItem, nameItem, sessionItem};
    }

    protected File getStartScript() {
        return startScript;
    }

    protected void onNameChanged() {
        super.onNameChanged();
        // domainFile holds the asadmin script selected on that page; startScript is the copy
        // derived from it by getZendeNoFile.
        domainFile = asadminItem.getSelectedPath();
        startScript = getZendeNoFile(domainFile);
    }

    protected Element findConfigElement() {
        // Returns null whenever a level is missing, so writeConfiguration reports the missing
        // element.
        Element configsElement = rootElement.getChild(CONFIGS_ELEMENT);
        if (configsElement == null)
            return null;

        Element serverConfigElement = null;
        // There is no break, so if several configs are named "server-config", the last one wins.
        for (Element eachConfigElement : (List<Element>) configsElement.getChildren(CONFIG_ELEMENT))
            if (SERVER_CONFIG_NAME.equals(eachConfigElement.getAttributeValue(NAME_ATTRIBUTE2)))
                serverConfigElement = eachConfigElement;
        if (serverConfigElement == null)
            return null;
        // getChild returns the first java-config child, or null if there is none.
        return serverConfigElement.getChild(getJavaConfigElementName());
    }

    protected boolean usesSingleOption() {
        return false;
    }

    protected String getScriptCommand(String type) {
        if (type.equals("stop")) {
            // No stop command is passed to createSession, which is why appendWarnings tells the
            // user to close the domain window.
            return null;
        } else {
            // For example, configFile .../domains/domain1/config/domain.xml gives "\"<copy path>\"
            // start-domain \"domain1\"". This relies on onNameChanged having set startScript
            // first.
            return '\"' + startScript.getPath() + "\" start-domain \"" + configFile.getParentFile().getParentFile().getName() + '\"';
        }
    }

    protected boolean checkPrerequisites() {
        // A null result means the read failed, and the step is refused.
        LinkedList<String> lines = IntegrationFiles.readLines(domainFile, context);
        if (lines == null)
            return false;

        // Inserts insertLines' lines at index 1, so the script's first line stays first.
        insertLines(lines, 1, null);

        // Writes to startScript, the derived copy, and never back to domainFile.
        if (!IntegrationFiles.writeLines(lines, startScript, context, getOs()))
            return false;
        return true;
    }

    /**
     * The profiler element written here gets no native-library-path attribute.
     */
    protected boolean hasNativeLibraryPath() {
        return false;
    }

    protected void appendExtraInfo(DefaultStyledDocument doc) {
        appendText(doc, "\nStart script: ", DocumentStyles.PLAIN_STYLE);
        appendText(doc, domainFile.toString(), DocumentStyles.BOLD_STYLE);
    }

    protected void appendWarnings(DefaultStyledDocument doc) {
        appendText(doc, "\n\nA start script named ", DocumentStyles.PLAIN_STYLE);
        appendText(doc, startScript.getName(), DocumentStyles.BOLD_STYLE);
        appendText(doc, " will be created in the same directory as the original file." +
                " Use this start script for " + getName4() + " when profiling.", DocumentStyles.PLAIN_STYLE);

        // True by default; subclasses may override it to leave the note out.
        if (warnsAboutStopScript()) {
            appendText(doc, "\n\nNote: The stop script does not work with profiling! ", DocumentStyles.BOLD_STYLE);
            appendText(doc, "In case you invoke the modified start script manually," +
                    " you have to shutdown the server by closing the domain window.", DocumentStyles.PLAIN_STYLE);
        }
    }

    protected boolean warnsAboutStopScript() {
        return true;
    }
}
