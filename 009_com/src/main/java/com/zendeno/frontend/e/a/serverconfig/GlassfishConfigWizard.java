/*
 * Edits an XML domain config in place so that its server-config entry carries a profiler element
 * with the profiling JVM options. When the editor page is entered, the chosen file becomes both
 * input and output and is parsed into configRoot. The summary step only previews the change. The
 * session step backs up the file, replaces or adds the profiler element under the java-config
 * child, and saves. Protected hooks for the tag names, the name attribute and single-value options
 * let subclasses change the shape of the element.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.XmlUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.setup.WizardContext;
import com.zendeno.frontend.appserver.setup.WizardPage;
import com.zendeno.frontend.e.a.wizard.ConfigEditor;
import com.zendeno.frontend.e.a.wizard.ServerConfigEditor;
import com.zendeno.model.SessionConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom2.Element;

public class GlassfishConfigWizard extends ConfigFileWizard {
    private static final String JAVA_CONFIG_TAG = "java-config";
    private static final String PROFILER_TAG = "profiler";
    private static final String JVM_OPTIONS_TAG = "jvm-options";
    private static final String ENABLED_ATTR = "enabled";
    private static final String NAME_ATTR = "name";
    private static final String CONFIGS_TAG = "configs";
    private static final String CONFIG_TAG = "config";
    private static final String SERVER_CONFIG_NAME = "server-config";

    public GlassfishConfigWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public void init(WizardContext context) {
        super.init(context);
        pages = new WizardPage[] {
                startPage,
                introPage,
                createStep(sourcePage),
                pageEditor,
                createStep(optionsPage),
                summaryPage,
                sessionPage
        };
    }

    @Override
    public boolean onValueChanged(String id, String newPageName) {
        // Entering the editor page loads the file, except when the id is "startupMode"; this
        // branch returns directly and skips super.onValueChanged.
        if (newPageName.equals(pageEditor.getName()) && !id.equals("startupMode")) {
            // Input and output are the same file, so the summary shows the in-place notice and
            // saveConfig overwrites the original.
            backupFile = configFile = pageEditor.getFile();
            if (!loadConfig()) {
                revertChanges();
                return false;
            }
            return true;
        }
        else if (id.equals(summaryPage.getName()) && !newPageName.equals(sessionPage.getName())) {
            profilerCommand = getServerName() + " on " + getHostName();
            showModifyNotice();
        } else if (id.equals(sessionPage.getName()) && newPageName.equals(summaryPage.getName())) {
            // On failure the editor page is reset and the page change is refused by returning
            // false.
            if (!addProfilerEntry()){
                revertChanges();
                return false;
            }

            // No start command is passed, unlike in the script-based wizards.
            SessionConfig sessionConfig = createConfig(profilerCommand, null, null);
            profilerCommand = sessionConfig.getName();
            sessionPage.setConfig(sessionConfig);
        }
        return super.onValueChanged(id, newPageName);
    }

    @Override
    protected boolean isManualOnly() {
        return false;
    }

    protected boolean hasNameAttribute() {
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
        return new String[] {"domain.xml"};
    }

    @Override
    public String getDefaultConfigFile() {
        return "domain.xml";
    }

    protected Element findServerConfig() {
        // Looks under configs for config elements named "server-config"; the loop does not stop
        // early, so with several matches the last one is used.
        Element configs = configRoot.getChild(CONFIGS_TAG);
        if (configs == null)
            return null;
        Element serverConfig = null;
        List<Element> children = configs.getChildren(CONFIG_TAG);
        for (Element child: children) {
            if (SERVER_CONFIG_NAME.equals(child.getAttributeValue(NAME_ATTR)))
                serverConfig = child;
        }
        if (serverConfig == null)
            return null;
        else
            return serverConfig.getChild(getJavaConfigTag());
    }

    /**
     * False gives each JVM argument its own option element; true keeps the whole argument string
     * in one element.
     */
    protected boolean isSingleValue() {
        return false;
    }

    @Override
    protected ConfigEditor createEditor(WizardContext context) {
        return new ServerConfigEditor(context, this);
    }

    private boolean addProfilerEntry() {
        // Runs before the lookup, so a copy exists even if the lookup below fails.
        backupConfigFile();

        Element javaConfig = findServerConfig();
        if (javaConfig == null) {
            // A missing java-config element aborts the edit with an error dialog that names the
            // tag.
            Resources.showMessage(wizardFrame, errorTitle,
                    FrontendMessages.buildText("glassfish.config.error.message",
                            "The selected Glassfish application server does not\n" +
                            "contain a {0,comment:XML tag} element.").format(getJavaConfigTag()),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Builds e.g. a profiler element with enabled="true" and name="ZendeNo", holding one
        // jvm-options child per entry that StringUtils.addTokens puts in argList.
        Element profilerEl = new Element(getProfilerTag());
        XmlUtil.setAttribute(profilerEl, ENABLED_ATTR, "true");
        if (hasNameAttribute())
            XmlUtil.setAttribute(profilerEl, NAME_ATTR, "ZendeNo");
        String jvmArgs = getJvmArgs();
        List<String> argList = new ArrayList<String>();
        if (isSingleValue())
            argList.add(jvmArgs);
        else
            StringUtils.addTokens(argList, jvmArgs);
        for (String arg: argList) {
            Element jvmOptionsEl = new Element(getJvmOptionsTag());
            jvmOptionsEl.addContent(arg);
            profilerEl.addContent(jvmOptionsEl);
        }

        List<Element> profilerChildren = javaConfig.getChildren();
        // Position of the first existing profiler among the element children, taken before that
        // element is removed.
        int index = findProfilerIndex(profilerChildren);

        // replace an existing profiler element at its old position
        javaConfig.removeChild(getProfilerTag());
        javaConfig.addContent(index, profilerEl);

        // Writes configRoot back to backupFile, which here is the original file.
        return saveConfig();
    }

    protected int findProfilerIndex(List<Element> profilerChildren) {
        // Counts element children only; without an existing profiler the result is 0, so the new
        // element goes to the front of the java-config content.
        int index = 0;
        for (Element child: profilerChildren) {
            if (child.getName().equals(getProfilerTag()))
                return index;
            index++;
        }
        return 0;
    }

    @Override
    protected boolean isBackupNoticeNeeded() {
        // This wizard never asks addCommand for the backup notice.
        return false;
    }
}
