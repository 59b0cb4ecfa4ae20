/*
 * Adds a profiler element with JVM options to an application server's XML configuration file. It
 * can be driven step by step from the wizard through isCompatible, or run directly through
 * applySettings with a given file and option string. isCompatible reads the config file when the
 * step is the server step, refreshes jvmArgs and the instructions when it is the name step, and
 * writes the file and creates a session when it moves from the session step to the name step.
 * Subclasses supply the element lookup, the option-splitting choice and the script commands, and
 * may override the hook defaults. configFile and outputFile are set to the same file, so the
 * configuration is rewritten in place.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.ConfigFilePage;
import com.zendeno.frontend.integration.wizard.LocateConfigFilePage;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.shared.base.util.ArgumentUtil;
import com.shared.base.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class AbstractSunOneIntegration extends XmlConfigStep {
    private static final String JAVA_CONFIG_ELEMENT = "java-config";
    private static final String PROFILER_ELEMENT = "profiler";
    private static final String JVM_OPTIONS_ELEMENT = "jvm-options";
    private static final String NATIVE_LIBRARY_PATH_ELEMENT = "native-library-path";
    private static final String ENABLED_ATTRIBUTE = "enabled";
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * When non-null, this is returned by buildJvmArgs in place of the arguments the superclass
     * builds.
     */
    private String customOptions;

    public AbstractSunOneIntegration(String name, String host, String port) {
        super(name, host, port);
    }

    /**
     * For use outside the wizard: there is no name, host or port, and the given file is both
     * parsed and written.
     */
    public AbstractSunOneIntegration(File integrationFile, String customOptions) {
        super(null, null, null);
        configFile = integrationFile;
        outputFile = integrationFile;
        this.customOptions = customOptions;
    }

    public boolean applySettings() {
        // Short-circuits, so nothing is written if parsing fails.
        return parseConfigFile() && writeConfiguration();
    }

    protected String buildJvmArgs() {
        if (customOptions != null) {
            return customOptions;
        } else {
            return super.buildJvmArgs();
        }
    }

    public void initialize(WizardDialog wizardDialog) {
        super.initialize(wizardDialog);
        // Replaces the item array the superclass set up; subclasses may replace it again with
        // extra steps.
        items = new IntegrationItem[] {typeItem, installItem, fileItem, serverItem, versionItem, startupItem, optionsItem, nameItem, sessionItem};
    }

    public boolean isCompatible(String stepName, String value) {
        // The config file is read here, before any later step needs rootElement; a failed parse
        // undoes the step and returns without calling the superclass.
        if (stepName.equals(serverItem.getName()) && !value.equals(versionItem.getName())) {
            configFile = fileItem.getSelectedPath();
            outputFile = configFile;
            if (!parseConfigFile()) {
                rollback();
                return false;
            }
            return true;
        } else if (stepName.equals(nameItem.getName()) && !value.equals(sessionItem.getName())) {
            // For now jvmArgs holds a display name, for example "X on localhost"; the session
            // branch below passes it to createSession and then replaces it with the created
            // session's name.
            jvmArgs = getName4() + " on " + getHost();
            onNameChanged();
            buildInstructions();
        } else if (stepName.equals(sessionItem.getName()) && value.equals(nameItem.getName())) {
            // Because of the short-circuit, checkPrerequisites runs only after the XML has been
            // written; if either fails the wizard state is rolled back and the step is refused.
            if (!writeConfiguration() || !checkPrerequisites()) {
                rollback();
                return false;
            }
            SessionConfig2 sessionConfig2 = createSession(jvmArgs, getScriptCommand("start"), getScriptCommand("stop"));
            jvmArgs = sessionConfig2.getSessionName();
            sessionItem.setSession(sessionConfig2);
        }
        return super.isCompatible(stepName, value);
    }

    /**
     * Hook run after jvmArgs changes on the name step; it does nothing by default.
     */
    protected void onNameChanged() {
    }

    protected boolean checkPrerequisites() {
        return true;
    }

    protected boolean needsQuoting() {
        return false;
    }

    protected boolean hasNameAttribute() {
        return true;
    }

    protected boolean hasNativeLibraryPath() {
        return true;
    }

    protected String getProfilerElementName() {
        return PROFILER_ELEMENT;
    }

    protected String getJvmOptionsElementName() {
        return JVM_OPTIONS_ELEMENT;
    }

    protected String getNativeLibraryPathName() {
        return NATIVE_LIBRARY_PATH_ELEMENT;
    }

    protected String getJavaConfigElementName() {
        return JAVA_CONFIG_ELEMENT;
    }

    /**
     * Must return the element that will hold the profiler element, or null; null makes
     * writeConfiguration show a message and return false.
     */
    protected abstract Element findConfigElement();

    /**
     * True puts the whole argument string into one jvm-options element; false gives each split
     * argument its own element.
     */
    protected abstract boolean usesSingleOption();

    /**
     * Called here with "start" and "stop" only.
     */
    protected abstract String getScriptCommand(String type);

    protected LocateConfigFilePage createPanel(WizardDialog wizardDialog) {
        return new ConfigFilePage(wizardDialog, this);
    }

    private boolean writeConfiguration() {
        // The backup is taken before any change to the XML tree.
        backupConfigFile();
        final Element javaConfigElement = findConfigElement();

        if (javaConfigElement == null) {
            FrontendUtil.showMessage(context, "The selected SunOne application server does not\n" +
                    "contain a " + getJavaConfigElementName() + " element.", 0);
            return false;
        }

        // Built from scratch, so attributes or options from an existing profiler element are not
        // carried over.
        Element profilerElement = new Element(getProfilerElementName());
        XmlUtil.setAttribute(profilerElement, ENABLED_ATTRIBUTE, "true");
        if (hasNameAttribute())
            XmlUtil.setAttribute(profilerElement, NAME_ATTRIBUTE, "ZendeNo");
        if (hasNativeLibraryPath())
            XmlUtil.setAttribute(profilerElement, getNativeLibraryPathName(), getNativeLibraryPath());

        // This local shadows the jvmArgs field, which holds a name at this point; buildJvmArgs
        // returns customOptions when they are set.
        String jvmArgs = buildJvmArgs();
        List<String> splitJvmArgs = new ArrayList<String>();
        if (usesSingleOption())
            splitJvmArgs.add(jvmArgs);
        else
            ArgumentUtil.splitArgs(splitJvmArgs, jvmArgs);

        for (String eachJvmArg : splitJvmArgs) {
            Element jvmOptionsElement = new Element(getJvmOptionsElementName());
            jvmOptionsElement.addContent(eachJvmArg);
            profilerElement.addContent(jvmOptionsElement);
        }

        // The index is taken before removal so the new element takes the old one's place. For
        // example, [a, profiler, b] gives 1, removal leaves [a, b], and the insert gives [a,
        // profiler, b]. JDOM's removeChild removes only the first child with that name.
        int profilerElementIndex = indexOfProfilerElement(javaConfigElement.getChildren());
        javaConfigElement.removeChild(getProfilerElementName());
        javaConfigElement.addContent(profilerElementIndex, profilerElement);
        return writeConfigFile();
    }

    // Falls back to the first position if no profiler element exists yet
    protected int indexOfProfilerElement(List children) {
        // Counts over getChildren(), which in JDOM lists only element children, and returns the
        // position of the first match.
        int idx = 0;
        for (Element eachElement : (List<Element>) children) {
            if (eachElement.getName().equals(getProfilerElementName()))
                return idx;
            idx++;
        }
        return 0;
    }
}
