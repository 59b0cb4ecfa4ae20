/*
 * Integration for GlassFish-style servers that edits domain.xml in place. Entering the file step
 * loads the selected file, and leaving the summary builds the preview. Going back from the config
 * step to the summary adds a profiler element with the VM options under the java-config of the
 * config named server-config, then saves the file. Tag names, the name attribute and whether the
 * parameters become one option or several are overridable methods, so subclasses can target
 * related schemas. Any failed load or edit resets the file step and blocks the page change.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.util.StringUtil;
import com.welneria.framework.util.XmlUtil;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.integration.ConfigFileStep;
import com.zendeno.frontend.integration.GlassFishConfigStep;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GlassfishConfigPage extends ConfigFilePage {

    private static final String JAVA_CONFIG_TAG = "java-config";
    private static final String PROFILER_TAG = "profiler";
    private static final String JVM_OPTIONS_TAG = "jvm-options";
    private static final String ENABLED_ATTRIBUTE = "enabled";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String CONFIGS_TAG = "configs";
    private static final String CONFIG_TAG = "config";
    private static final String SERVER_CONFIG_NAME = "server-config";

    public GlassfishConfigPage(String name) {
        super(name);
    }

    @Override
    public void initPages(SetupWizard wizard) {
        super.initPages(wizard);
        screens = new WizardScreen[] {
            chooseStep, serverStep, asScreen(installDirStep), handler, asScreen(locateStep), summaryStep, configStep
        };
    }

    @Override
    public boolean onPageChanged(String fromName, String toName) {
        // Entering the file step loads the document, except when coming from "startupMode". Input
        // and output are the same file, so the preview shows the in-place backup notice.
        if (toName.equals(handler.getName()) && !fromName.equals("startupMode")) {
            sourceFile = handler.getSelectedFile();
            outputFile = sourceFile;
            if (!loadConfigDocument()) {
                revertChanges();
                // Returning false keeps the wizard on the current page; this path never calls
                // super.onPageChanged.
                return false;
            }
            // A successful load also returns at once and skips super.onPageChanged.
            return true;
        } else if (fromName.equals(summaryStep.getName()) && !toName.equals(configStep.getName())) {
            // outputName takes the form "<product> on <host label>".
            outputName = getProductName() + " on " + getHostLabel();
            buildConfigPage();
        } else if (fromName.equals(configStep.getName()) && toName.equals(summaryStep.getName())) {
            // The file is edited and saved before the config is built, so a failed save leaves
            // configStep unchanged.
            if (!addProfilerElement()) {
                revertChanges();
                return false;
            }
            AgentConfig config = buildConfig(outputName, null, null);
            outputName = config.getValue();
            configStep.setConfig(config);
        }
        return super.onPageChanged(fromName, toName);
    }

    @Override
    protected boolean isConfigOptional() {
        return false;
    }

    protected boolean useNameAttribute() {
        return true;
    }

    protected String getProfilerTag() {
        return PROFILER_TAG;
    }

    protected String getJvmOptionsTag() {
        return JVM_OPTIONS_TAG;
    }

    protected String getJavaConfigTag() {
        return JAVA_CONFIG_TAG;
    }

    @Override
    public String[] getConfigFileNames() {
        return new String[] {"domain.xml"};
    }

    @Override
    public String getConfigFileName() {
        return "domain.xml";
    }

    /**
     * Follows configs → config named server-config → java-config and returns null when any link is
     * missing.
     */
    protected Element findServerConfig() {
        Element configs = rootElement.getChild(CONFIGS_TAG);
        if (configs == null) {
            return null;
        }

        Element serverConfig = null;

        // If several config elements have that name, the loop keeps the last one.
        for (Element config : (List<Element>) configs.getChildren(CONFIG_TAG)) {
            if (SERVER_CONFIG_NAME.equals(config.getAttributeValue(NAME_ATTRIBUTE))) {
                serverConfig = config;
            }
        }
        if (serverConfig == null) {
            return null;
        }

        Element javaConfig = serverConfig.getChild(getJavaConfigTag());
        return javaConfig;
    }

    /**
     * When true, the whole parameter string goes into one option element instead of one element
     * per argument.
     */
    protected boolean isSingleOption() {
        return false;
    }

    @Override
    protected ConfigFileStep createPanel(SetupWizard wizard) {
        return new GlassFishConfigStep(wizard, this);
    }

    @SuppressWarnings("unchecked")
    private boolean addProfilerElement() {
        // The backup is taken before the lookup, so it happens even when no java-config is found.
        backupConfigFile();
        Element serverConfig = findServerConfig();
        if (serverConfig == null) {
            DialogUtil.showMessage(console, errorTitle,
                FrontendMessages.buildText("glassfish.config.error.message",
                    "The selected Glassfish application server does not\n" +
                    "contain a {0,comment:XML tag} element.").format(getJavaConfigTag()),
                0);
            return false;
        }

        // The element is profiler enabled="true", plus a name attribute when useNameAttribute
        // allows it. It gets one jvm-options child per entry in additionalOptions.
        Element profilerElement = new Element(getProfilerTag());

        XmlUtil.setAttribute(profilerElement, ENABLED_ATTRIBUTE, "true");
        if (useNameAttribute()) {
            XmlUtil.setAttribute(profilerElement, NAME_ATTRIBUTE, "ZendeNo");
        }

        String params = getVmParams();
        List<String> additionalOptions = new ArrayList<String>();
        if (isSingleOption()) {
            additionalOptions.add(params);
        } else {
            StringUtil.splitArguments(additionalOptions, params);
        }
        for (String option : additionalOptions) {
            Element optionElement = new Element(getJvmOptionsTag());
            optionElement.addContent(option);
            profilerElement.addContent(optionElement);
        }

        // The position is read before removal, so the new element replaces the old one in the same
        // place. JDOM's removeChild drops only the first profiler child. With no profiler present
        // the new one is added first, at index 0.
        int index = indexOfProfilerElement(serverConfig.getChildren());
        serverConfig.removeChild(getProfilerTag());
        serverConfig.addContent(index, profilerElement);

        return saveConfigDocument();
    }

    /**
     * Returns the index of the first child with the profiler tag, or 0 when there is none.
     */
    protected int indexOfProfilerElement(List<Element> itemElements) {
        int index = 0;
        for (Element itemElement : itemElements) {
            if (itemElement.getName().equals(getProfilerTag())) {
                return index;
            }
            ++index;
        }
        return 0;
    }

    @Override
    protected boolean isDefaultNameShown() {
        return false;
    }
}
