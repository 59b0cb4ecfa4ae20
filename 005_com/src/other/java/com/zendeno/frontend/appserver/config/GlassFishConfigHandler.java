/*
 * Integrates GlassFish-style servers by adding a profiler element to the java-config of the
 * server-config entry in domain.xml, which is edited in place. Entering the config panel loads the
 * XML tree, and leaving textStyles shows the notice. Leaving sessionHelper for textStyles backs up
 * the file, inserts the profiler element, saves the tree and stores a session without a start
 * command. The tag names, the name attribute and how the start command is split into options are
 * protected methods that subclasses may override.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.ConfigPanel;
import com.zendeno.frontend.integration.wizard.GlassFishPanel;
import com.zendeno.settings.SessionConfig2;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GlassFishConfigHandler extends ConfigFileHandler {
    private static final String JAVA_CONFIG_TAG      = "java-config";
    private static final String PROFILER_TAG         = "profiler";

    private static final String JVM_OPTIONS_TAG      = "jvm-options";

    private static final String ENABLED_ATTR         = "enabled";
    private static final String NAME_ATTR            = "name";

    private static final String CONFIGS_TAG          = "configs";
    private static final String CONFIG_TAG           = "config";

    private static final String SERVER_CONFIG_NAME   = "server-config";


    public GlassFishConfigHandler(String integrationID) {
        super(integrationID);
    }


    @Override
    public void setProject(IntegrationWizard project) {
        super.setProject(project);
        components = new ConfigFileUtil[] { launchSettings, scriptSettings, filterStartScript(startScript), configPanel, filterPortSettings(portSettings), textStyles, sessionHelper };
    }

    @Override
    public boolean accepts(String sourcePanel, String destinationPanel) {
        // Entering the config panel from anywhere but "startupMode" reloads the document and
        // accepts the move directly, without consulting super.accepts.
        if (destinationPanel.equals(configPanel.getName()) && !sourcePanel.equals("startupMode")) {
            // Both fields point to the selected file, so the notice reports an in-place change and
            // the backup copies the file before it is rewritten.
            originalFile = targetFile = configPanel.getSelectedFile();
            if (!loadConfigDocument()) {
                reportFailure();
                return false;
            }
            return true;
        }
        if (sourcePanel.equals(textStyles.getName()) && !destinationPanel.equals(sessionHelper.getName())) {
            description = getServerName() + " on " + getHostForSession();
            showConfigNotice();
        }
        else if (sourcePanel.equals(sessionHelper.getName()) && destinationPanel.equals(textStyles.getName())) {
            if (!insertProfilerEntry()) {
                reportFailure();
                return false;
            }

            SessionConfig2 scp = buildSession(description, null, null);
            description = scp.getDescription();
            sessionHelper.setSession(scp);
        }
        // Every other transition, including the two handled above, is finally decided by the base
        // class.
        return super.accepts(sourcePanel, destinationPanel);
    }

    @Override
    protected boolean shouldConvertPaths() {
        return false;
    }

    protected boolean isNameAttributeRequired() {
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
    public String[] getConfigFiles() {
        return new String[] { "domain.xml" };
    }

    @Override
    public String getConfigFileName() {
        return "domain.xml";
    }

    protected Element findServerConfigElement() {
        Element configs = rootElement.getChild(CONFIGS_TAG);
        if (configs == null) {
            return null;
        }
        Element serverConfigElementFound = null;
        // If several config elements are named server-config, the loop keeps the last one. A
        // missing configs element, no matching config, or a match without a java-config child each
        // yield null.
        for (Element child : (List<Element>)configs.getChildren(CONFIG_TAG)) {
            if (SERVER_CONFIG_NAME.equals(child.getAttributeValue(NAME_ATTR))) {
                serverConfigElementFound = child;
            }
        }
        if (serverConfigElementFound == null) {
            return null;
        }
        return serverConfigElementFound.getChild(getJavaConfigTag());
    }

    protected boolean isSingleArgument() {
        return false;
    }

    @Override
    protected ConfigPanel createPanel(IntegrationWizard wizard) {
        return new GlassFishPanel(wizard, this);
    }

    private boolean insertProfilerEntry() {
        // The backup is taken first, so a copy exists even when the insert below aborts.
        backupConfigFile();

        Element element = findServerConfigElement();
        if (element == null) {
            DialogUtil.showMessage(project, INVALID_START_SCRIPT_ALERT,
                    FrontendMessages.buildText("glassfish.config.error.message", "The selected Glassfish application server does not\n" +
                            "contain a {0,comment:XML tag} element.").format(getJavaConfigTag()), 0);
            return false;
        }

        // Builds, for example, a profiler element with enabled="true" and name="ZendeNo" (the name
        // only when isNameAttributeRequired is true), holding one jvm-options child per option
        // string.
        Element profiler = new Element(getProfilerTag());
        XmlSettings.writeAttribute(profiler, ENABLED_ATTR, "true");
        if (isNameAttributeRequired()) {
            XmlSettings.writeAttribute(profiler, NAME_ATTR, "ZendeNo");
        }

        String startCommand = buildStartCommand();

        List<String> optionStrings = new ArrayList<String>();

        // In single-argument mode the whole start command becomes one jvm-options entry; otherwise
        // ListUtil.addToList fills the list from it and each entry gets its own element.
        if (isSingleArgument()) {
            optionStrings.add(startCommand);
        } else {
            ListUtil.addToList(optionStrings, startCommand);
        }

        for (String optionString : optionStrings) {
            Element e = new Element(getJvmOptionsTag());
            e.addContent(optionString);
            profiler.addContent(e);
        }

        // The index must be taken before removal. findInsertIndex and removeChild both target the
        // first profiler child, so the new element lands where the old one was, e.g. index 3 stays
        // 3. Without an old element, the new one goes first.
        int p = findInsertIndex(element.getChildren());

        element.removeChild(getProfilerTag());
        element.addContent(p, profiler);

        // Writes to targetFile, which here is the selected domain.xml itself.
        return saveConfigDocument();
    }

    protected int findInsertIndex(List<Element> children) {
        int i = 0;
        for (Element child : children) {
            if (child.getName().equals(getProfilerTag())) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    protected boolean needsRestart() {
        // showConfigNotice passes this on to the notice; it is false here, unlike the base class
        // default.
        return false;
    }
}
