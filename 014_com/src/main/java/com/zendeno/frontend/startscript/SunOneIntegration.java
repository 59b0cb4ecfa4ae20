/*
 * Enables profiling in a SunOne application server by adding a profiler element under the
 * java-config of the "server-config" config in domain.xml. accepts drives the work from wizard
 * page transitions. Entering the config-file page loads the chosen file. Leaving documentStyles
 * shows the instructions. Moving from startScriptSetup to documentStyles inserts and saves the
 * profiler element and applies session settings. The element names and the name attribute come
 * from overridable methods, so subclasses can reuse the same steps for a differently named schema.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.util.ModelObject;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.wizard.setup.ConfigFilePage;
import com.zendeno.frontend.integration.wizard.setup.SunOneConfigFilePage;
import com.zendeno.settings.SessionConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom2.Element;

public class SunOneIntegration extends ConfigFileIntegration
{
    /**
     * XML names used to find the java-config and build the profiler entry; the element names are
     * reached through overridable getters.
     */
    private static final String javaConfigName = "java-config";
    private static final String profilerName = "profiler";
    private static final String jvmOptionsName = "jvm-options";
    private static final String enabledAttribute = "enabled";
    private static final String nameAttribute = "name";
    private static final String configsName = "configs";
    private static final String configName = "config";
    private static final String serverConfigName = "server-config";

    public SunOneIntegration(String jvmName, String actionHint, String infoLink)
    {
        super(jvmName, actionHint, infoLink);
    }

    @Override
    public void setSession(WizardContext session)
    {
        super.setSession(session);

        // Wizard order; the config-file page sits after config setup and before port setup, so the
        // file is chosen before the ports are set.
        this.subItems = new WizardPage[] { this.remoteSetup, this.localSetup,
                this.filterPage(this.configSetup), this.documentBuilder,
                this.filterPage(this.portSetup), this.documentStyles, this.startScriptSetup };
    }

    @Override
    public boolean accepts(String from, String to)
    {
        // Entering the config-file page from any page except "startupMode" reloads the file, with
        // the target set to the source so that it is edited in place. A failed load restores the
        // page and rejects the move.
        if (to.equals(this.documentBuilder.getName()) && !from.equals("startupMode")) {
            this.configFile2 = this.documentBuilder.getConfigFile();
            this.targetFile = this.configFile2;

            if (!this.loadConfig()) {
                this.restoreOriginal();
                return false;
            }

            // A successful load accepts the move at once, without asking super.accepts.
            return true;
        }

        if (from.equals(this.documentStyles.getName()) && !to.equals(this.startScriptSetup.getName())) {
            // Shown text such as "<name> on <host>"; it is replaced by the saved settings' name
            // once the settings are created.
            this.commandLine = this.getName() + " on " + this.getHostName();
            this.showInstructions();
        } else if (from.equals(this.startScriptSetup.getName()) && to.equals(this.documentStyles.getName())) {
            // The file is only changed when moving from the start-script page back to
            // documentStyles; on failure the page is restored and the move is refused.
            if (!this.insertProfilerElement()) {
                this.restoreOriginal();
                return false;
            }

            SessionConfig settings = this.createSettings(this.commandLine, null, null);
            this.commandLine = settings.getName();
            startScriptSetup.applySession(settings);
        }

        return super.accepts(from, to);
    }

    @Override
    protected boolean shouldConvertPaths()
    {
        return false;
    }

    protected boolean addNameAttribute()
    {
        return true;
    }

    protected String getProfilerElementName()
    {
        return profilerName;
    }

    protected String getJvmOptionsElementName()
    {
        return jvmOptionsName;
    }

    protected String getJavaConfigElementName()
    {
        return javaConfigName;
    }

    @Override
    public String[] getConfigFiles()
    {
        return new String[] { "domain.xml" };
    }

    @Override
    public String getConfigFileName()
    {
        return "domain.xml";
    }

    /**
     * The last "config" child whose name attribute is "server-config" wins. A missing configs
     * element, server-config entry or java-config child gives null.
     */
    protected Element findServerConfig()
    {
        Element configs = this.rootElement.getChild(configsName);
        if (configs == null) return null;

        Element serverConfig = null;
        for (Element config : (List<Element>) configs.getChildren(configName))
            if (serverConfigName.equals(config.getAttributeValue(nameAttribute))) serverConfig = config;
        if (serverConfig == null) return null;

        return serverConfig.getChild(getJavaConfigElementName());
    }

    /**
     * False means each token that StringUtils.addTokens takes from the command becomes its own
     * jvm-options element; true puts the whole command in one element.
     */
    protected boolean isAppendMode()
    {
        return false;
    }

    @Override
    protected ConfigFilePage createDocumentBuilder(WizardContext context)
    {
        return new SunOneConfigFilePage(context, this);
    }

    private boolean insertProfilerElement()
    {
        // The backup is taken before any edit, so it always holds the file as loaded.
        backupConfig();

        Element javaConfig = findServerConfig();
        if (javaConfig == null) {
            IconLoader.showError(session, "Invalid start script", "The selected SunOne application server does not\n"
                                                                  + "contain a " + getJavaConfigElementName()
                                                                  + " element.", JOptionPane.OK_OPTION);
            return false;
        }

        // Builds <profiler enabled="true">, plus name="ZendeNo" unless addNameAttribute is
        // overridden to return false.
        Element profiler = new Element(getProfilerElementName());
        ModelObject.setAttribute(profiler, enabledAttribute, "true");
        if (addNameAttribute()) ModelObject.setAttribute(profiler, nameAttribute, "ZendeNo");

        final String command = buildCommandLine();
        final List list = new ArrayList();
        if (isAppendMode()) {
            list.add(command);
        } else {
            StringUtils.addTokens(list, command);
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element option = new Element(getJvmOptionsElementName());
            option.addContent((String) it.next());
            profiler.addContent(option);
        }

        // The index is read before the old element is removed, and the new element is inserted at
        // that content index. With no old profiler the index is 0, so the new element goes first.
        final int index = findProfilerIndex(javaConfig.getChildren());

        // JDOM's removeChild drops only the first child with this name.
        javaConfig.removeChild(getProfilerElementName());
        javaConfig.addContent(index, profiler);

        return saveDocument();
    }

    // position of an existing profiler element, or 0 if there is none
    protected int findProfilerIndex(final List<Element> list)
    {
        // Only element names are compared: for children [jvm-options, profiler] the result is 1,
        // and for [jvm-options] it is 0.
        int index = 0;
        for (Iterator<Element> it = list.iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (element.getName().equals(getProfilerElementName())) return index;
            index++;
        }
        return 0;
    }

    @Override
    protected boolean isRequiresBackup()
    {
        // False here, so the instructions use the wording for no backup, even though backupConfig
        // still runs before the edit.
        return false;
    }
}
