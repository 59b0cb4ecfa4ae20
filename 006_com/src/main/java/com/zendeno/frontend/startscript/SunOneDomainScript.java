/*
 * Integrates servers configured by a domain.xml. It adds a profiler element carrying the launch
 * command to the server-config's java-config and makes a copy of the asadmin script with
 * environment lines added. In the wizard, accepts validates the chosen domain.xml, later resolves
 * the asadmin copy and shows the summary, then inserts the element, writes the copy and creates a
 * session with start-domain and stop-domain commands. The second constructor serves use outside
 * the wizard, where applyConfiguration edits the given file in place with a fixed launch command.
 * Protected hooks let subclasses change element names, attributes and how the command is split.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.platform.Item;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationFiles;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.ConfigFileLocatorPage;
import com.zendeno.frontend.integration.console.ProfilingDefaultStep;
import com.zendeno.frontend.integration.console.StartScriptPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

import org.jdom2.Element;

public class SunOneDomainScript extends ConfigScriptBase {
    private static final String javaConfigElementName = "java-config";
    private static final String profilerElementName = "profiler";
    private static final String jvmOptionsElementName = "jvm-options";
    private static final String nativeLibraryPathElementName = "native-library-path";
    private static final String enabledAttributeName = "enabled";
    private static final String nameAttributeName = "name";
    private static final String configsElementName = "configs";
    private static final String configElementName = "config";
    private static final String serverConfigName = "server-config";

    /**
     * Chooser for asadmin.bat or asadmin.sh; resolveStartScripts derives generatedScript from its
     * selection.
     */
    private StartScriptPage asadminFileSelector;
    private File selectedScript;
    private File generatedScript;
    /**
     * When set, replaces the inherited launch command in getLaunchCommand.
     */
    private String scriptNameOverride;

    public SunOneDomainScript(String name, String js, String jc) {
        super(name, js, jc);
    }

    /**
     * The original and generated file are the same, so writes go back into xmlFile. The second
     * argument becomes the launch command.
     */
    public SunOneDomainScript(File xmlFile, String activeProbeNames) {
        super(null, null, null);
        originalFile = xmlFile;
        generatedFile = xmlFile;
        scriptNameOverride = activeProbeNames;
    }

    /**
     * Validates the config file and inserts the profiler element.
     */
    public boolean applyConfiguration() {
        return isConfigValid() && insertProfilerElement();
    }

    @Override
    protected String getLaunchCommand() {
        if (scriptNameOverride != null) {
            return scriptNameOverride;
        } else {
            return super.getLaunchCommand();
        }
    }

    @Override
    public void setWizard(WizardContext context) {
        super.setWizard(context);

        String scriptName = "asadmin." + (platform.isWindows() ? "bat" : "sh");
        asadminFileSelector = new StartScriptPage(context, this, scriptName);
        
        subTypes = new WizardPage[]{hostStep, installationStep, filterConfigStep(configStep), configFileChooser, asadminFileSelector, 
                filterPortStep(portStep), documentStyles, commandStep};
    }

    @Override
    public boolean accepts(String currentId, String nextId) {
        // When nextId is the config chooser page and currentId is not startupMode, the selected
        // domain.xml is validated and accepts returns directly, bypassing super.accepts. An
        // invalid file resets the element and blocks the move.
        if (nextId.equals(configFileChooser.getName()) && !currentId.equals("startupMode")) {
            originalFile = configFileChooser.getSelectedFile();
            generatedFile = originalFile;
            if (!isConfigValid()) {
                resetElement();
                return false;
            }
            return true;
        } else if (currentId.equals(documentStyles.getName()) && !nextId.equals(commandStep.getName())) {
            scriptTitle = getName() + " on " + getHostForConfig();
            resolveStartScripts();
            updateSummary();
        } else if (currentId.equals(commandStep.getName()) && nextId.equals(documentStyles.getName())) {
            // Element insertion runs first and writes domain.xml before the script copy is made.
            // If either step fails, resetElement is called and no session is created.
            if (!insertProfilerElement() || !patchDomainScript()) {
                resetElement();
                return false;
            }
            Session sc = createSettings(scriptTitle, buildDomainCommand("start"), buildDomainCommand("stop"));
            scriptTitle = sc.getName();
            commandStep.setSessionConfig(sc);
        }
        return super.accepts(currentId, nextId);
    }

    protected File getGeneratedScript() {
        return generatedScript;
    }

    protected void resolveStartScripts() {
        selectedScript = asadminFileSelector.getSelectedFile();
        generatedScript = withZendenoSuffix(selectedScript);
    }

    protected boolean patchDomainScript() {
        LinkedList<String> lines = IntegrationFiles.readLines(selectedScript, wizard);
        if (lines == null) {
            return false;
        }

        // Environment lines go in at index 1, after the script's first line, with no variable
        // name.
        addEnvironmentLines(lines, 1, null);

        if (!IntegrationFiles.writeLines(lines, generatedScript, wizard, platform)) {
            return false;
        }

        return true;
    }

    protected boolean isFallbackEnabled() {
        return false;
    }

    /**
     * Whether the profiler element gets a name attribute.
     */
    protected boolean usesNameAttribute() {
        return true;
    }

    /**
     * Whether the profiler element gets a native library path attribute.
     */
    protected boolean usesNativeLibraryPath() {
        return false;
    }

    protected String getProfilerElementName() {
        return profilerElementName;
    }

    protected String getJvmOptionsElementName() {
        return jvmOptionsElementName;
    }

    protected String getNativeLibraryPathElementName() {
        return nativeLibraryPathElementName;
    }

    protected String getJavaConfigElementName() {
        return javaConfigElementName;
    }

    @Override
    public String[] getConfigFileNames() {
        return new String[]{"domain.xml"};
    }

    @Override
    public String getConfigFileName() {
        return "domain.xml";
    }

    /**
     * Walks configs, then the config elements named server-config, then java-config. Any missing
     * step gives null, and if several configs carry that name the last one wins.
     */
    protected Element findJavaConfigElement() {
        Element configsElement = rootElement.getChild(configsElementName);
        if (configsElement == null) {
            return null;
        }
        Element configElement = null;
        for (Element e : (List<Element>) configsElement.getChildren(configElementName)) {
            if (serverConfigName.equals(e.getAttributeValue(nameAttributeName))) {
                configElement = e;
            }
        }
        if (configElement == null) {
            return null;
        }
        return configElement.getChild(getJavaConfigElementName());
    }

    /**
     * Whether there is a single &lt;jvm-options&gt; element for the whole command line
     */
    protected boolean usesSingleOption() {
        return false;
    }

    /**
     * The domain name is the directory two levels above domain.xml; for example,
     * /gf/domains/domain1/config/domain.xml gives start-domain "domain1". The op "stop" yields
     * stop-domain, and any other value yields start-domain.
     */
    protected String buildDomainCommand(String op) {
        if (op.equals("stop")) { 
            return '\"' + getGeneratedScript().getPath() + "\" stop-domain \"" + 
                    originalFile.getParentFile().getParentFile().getName() + '\"';
        } else {
            return '\"' + generatedScript.getPath() + "\" start-domain \"" +
                    originalFile.getParentFile().getParentFile().getName() + '\"';
        }
    }

    @Override
    protected ConfigFileLocatorPage createPanel(WizardContext context) {
        return new ProfilingDefaultStep(context, this);
    }

    private boolean insertProfilerElement() {
        prepareConfigFile();
        Element javaConfig = findJavaConfigElement();
        if (javaConfig == null) {
            FrontendUtil.showMessage(wizard,
                    "The selected SunOne application server does not\n" +
                    "contain a " + getJavaConfigElementName() + " element.",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The element gets the name ZendeNo when usesNameAttribute holds. It gets the bin
        // directory as native library path only when both usesNativeLibraryPath and
        // hasBootClasspath hold.
        Element profilerElement = new Element(getProfilerElementName());
        Item.setAttribute(profilerElement, enabledAttributeName, "true");
        if (usesNameAttribute()) {
            Item.setAttribute(profilerElement, nameAttributeName, "ZendeNo");
        }
        if (usesNativeLibraryPath() && hasBootClasspath()) {
            Item.setAttribute(profilerElement, getNativeLibraryPathElementName(), getBinDir());
        }
        // The launch command becomes either one jvm-options element or, split by
        // StringUtils.tokenizeInto, one element per token.
        String scriptName = getLaunchCommand();
        List<String> args = new ArrayList<>();
        if (usesSingleOption()) {
            args.add(scriptName);
        } else {
            StringUtils.tokenizeInto(args, scriptName);
        }
        for (String arg : args) {
            Element child = new Element(getJvmOptionsElementName());
            child.addContent(arg);
            profilerElement.addContent(child);
        }
        // The index is taken before the old profiler element is removed. The new element is added
        // at that index, or at 0 when none existed.
        int idx = findProfilerElementIndex(javaConfig.getChildren());
        javaConfig.removeChild(getProfilerElementName());
        javaConfig.addContent(idx, profilerElement);

        // Returns writeConfig's result, so a failed write makes accepts reset and block.
        return writeConfig();
    }

    /**
     * Position of the first profiler child among the given elements. Returns 0 both when it is
     * first and when there is none.
     */
    protected int findProfilerElementIndex(List children) {
        int idx = 0;
        for (Iterator it = children.iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (element.getName().equals(getProfilerElementName())) {
                return idx;
            }
            idx++;
        }
        return 0;
    }

    @Override
    protected void appendStartScriptInfo(DefaultStyledDocument doc) {
        // Shows the user's asadmin script, not the generated copy.
        appendText(doc, "\nStart script: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, selectedScript.toString(), SummaryStep.BOLD_STYLE);
    }

    @Override
    protected void appendStartInstructions(DefaultStyledDocument doc) {
        appendText(doc, "\n\nA start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, generatedScript.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the same directory as the original file. Use " +
                        "this start script for " + getName() + " when profiling.", SummaryStep.PLAIN_STYLE);
    }
}
