/*
 * Holds the application's general settings in memory and converts them to and from a JDOM
 * generalSettings element. Scalar options sit in fields; JVM configurations, export formats,
 * filter templates and trigger sets are lists; the IDE integration entries, message flags,
 * directory presets, miscellaneous settings and class paths are owned child objects that each read
 * or write their own part. writeConfig builds the element section by section, and readConfig reads
 * the scalars first, then passes the browser command to PlatformInfo, then refills each section.
 * Getters return the live objects and lists, so changes made through them are what the next
 * writeConfig saves.
 */
package com.zendeno.frontend.settings2;

import com.app.core.JavaFeatures;
import com.app.core.PlatformInfo;
import com.A.A.B.chooser.EntryNames;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.filters.model.FilterTemplate;
import com.zendeno.frontend.triggers.IdentifiedItem;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Stores and retrieves the general settings.
 *
 */
public class JvmRegistry extends ConfigNode {

    /**
     * Values for lookAndFeel; they are saved as plain ints under the lookAndFeel tag, so their
     * numbers have to stay stable for saved files to read back correctly.
     */
    public static final int LOOK_AND_FEEL_HIGH_COLOR = 1;
    public static final int LOOK_AND_FEEL_LOW_COLOR = 2;
    public static final int LOOK_AND_FEEL_SYSTEM = 3;

    /**
     * Computed once by the static block when the class loads; each new JvmRegistry copies it into
     * lookAndFeel. It is public and not final, so a change affects only registries created
     * afterwards.
     */
    public static int defaultLookAndFeel;

    static {
        // Without a display no screen device can be queried, so headless runs fall back to the low
        // color choice.
        if (!GraphicsEnvironment.isHeadless()) {
            // The screen configuration is fetched up front, but only its pixel size in the third
            // branch matters; the checks run in order, so Aqua, and Windows with Java 6 or later,
            // pick the system look whatever the color depth. Example: on a non-Aqua, non-Windows
            // system an 8-bit display has pixel size 8, which is below 16, and gets LOW_COLOR,
            // while a 24-bit display gets HIGH_COLOR.
            GraphicsConfiguration defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            if (PlatformInfo.isAquaLookAndFeel())
                defaultLookAndFeel = LOOK_AND_FEEL_SYSTEM;
            else if (PlatformInfo.isWindows() && JavaFeatures.isJava6OrLater())
                defaultLookAndFeel = LOOK_AND_FEEL_SYSTEM;
            else if (defaultConfiguration.getColorModel().getPixelSize() < 16)
                defaultLookAndFeel = LOOK_AND_FEEL_LOW_COLOR;
            else
                defaultLookAndFeel = LOOK_AND_FEEL_HIGH_COLOR;
        } else
            defaultLookAndFeel = LOOK_AND_FEEL_LOW_COLOR;
    }

    /**
     * Root element for everything this class saves; readConfig does nothing when the root has no
     * such child.
     */
    private static final String GENERAL_SETTINGS_TAG = "generalSettings";

    // tags relating to general settings
    private static final String JVM_CONFIGURATIONS_TAG = "jvmConfigurations";
    private static final String JVM_CONFIGURATION_TAG = "jvmConfiguration";
    private static final String INTEGRATIONS_TAG = "integrations";
    private static final String MESSAGE_FLAGS_TAG = "messageFlags";
    private static final String DIRECTORY_PRESETS_TAG = "directoryPresets";
    private static final String EXPORT_FORMATS_TAG = "exportFormats";
    private static final String EXPORT_FORMAT_TAG = "exportFormat";
    private static final String FILTER_TEMPLATES_TAG = "filterTemplates";
    private static final String FILTER_TEMPLATE_TAG = "filterTemplate";
    private static final String TRIGGER_SETS_TAG = "triggerSets";
    private static final String TRIGGER_SET_TAG = "triggerSet";
    private static final String SETUP_HAS_RUN_TAG = "setupHasRun";
    private static final String SHOW_QUICKSTART_TAG = "showQuickstart";
    private static final String LOOK_AND_FEEL_TAG = "lookAndFeel";
    private static final String DEFAULT_ID_TAG = "defaultId";
    private static final String BROWSER_COMMAND_TAG = "browserCommand";
    private static final String EXTERNAL_SOURCE_VIEWER_COMMAND_TAG = "externalSourceViewerCommand";
    private static final String LAST_EXPORT_FORMAT_CLASS_TAG = "lastExportFormatClass";
    private static final String DEFAULT_FILTER_TEMPLATE_ID_TAG = "defaultFilterTemplateId";
    private static final String DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_TAG = "defaultProfilingSettingsTemplateId";
    private static final String DEFAULT_TRIGGER_SET_ID_TAG = "defaultTriggerSetId";
    private static final String EMBEDDED_USE_JVMPI_FOR_15_TAG = "embeddedUseJvmpiFor15";
    private static final String EMBEDDED_USE_INTERPRETED_TAG = "embeddedUseInterpreted";

    /**
     * Starts false; writeConfig always saves true for it, so a file saved by writeConfig reads
     * back as setup having run.
     */
    private boolean setupHasRun;

    /**
     * The only boolean here that starts true; it is read and written like the others.
     */
    private boolean showQuickstart = true;

    /**
     * Browser and source viewer commands start empty; the browser command is also handed to
     * PlatformInfo when settings are read.
     */
    private String browserCommand = "";

    private String externalSourceViewerCommand = "";

    /**
     * Replaced wholesale by setJvmConfigurations but cleared and refilled in place by
     * readJvmConfigurations.
     */
    private List<JvmConfig> jvmConfigurations;
    private String defaultJvmConfigurationId = "";

    /**
     * Starts from the static default; readConfig replaces it with a saved lookAndFeel value.
     */
    private int lookAndFeel = defaultLookAndFeel;

    /**
     * One entry per supported IDE, each created with a fixed id in the constructor; all are
     * written into and read from one shared integrations element.
     */
    private IdeHomeConfig netbeansConfig;
    private IdeHomeConfig sunOneConfig;
    private EclipseConfig eclipseConfig;
    /**
     * Declared as PluginSource but constructed as EclipseConfig, like rad6Config.
     */
    private PluginSource wsad5Config;
    private PluginSource rad6Config;
    private EclipseConfig eclipse3Config;
    private PluginSource jbuilderConfig;
    private PluginSource ideaConfig;
    private PluginSource idea4Config;
    private PluginSource idea5Config;
    private PluginSource idea6Config;
    private PluginSource jdeveloperConfig;

    private SessionStatus messageFlags;
    private DirectoryPresets directoryPresets;
    private List<ExportFormat> exportFormats;
    /**
     * Starts at 1; the number is saved and restored as is, with no range check here.
     */
    private int lastExportFormatClass;

    private boolean embeddedUseJvmpiFor15;
    private boolean embeddedUseInterpreted;

    private List<FilterTemplate> filterTemplates;
    private List<IdentifiedItem> triggerSets;

    /**
     * The three default ids start empty; they are saved and read as plain strings and are not
     * checked against the lists they refer to.
     */
    private String defaultFilterTemplateId;
    private String defaultProfilingSettingsTemplateId;
    private String defaultTriggerSetId;

    private MiscellaneousSettings miscellaneousSettings;

    private ClassPathSettings classPathSettings;

    /**
     * Sets every field to a usable default, so a registry is complete even when readConfig finds
     * no generalSettings element and returns early.
     */
    public JvmRegistry() {
        setupHasRun = false;
        exportFormats = new ArrayList<ExportFormat>();
        lastExportFormatClass = 1;
        embeddedUseJvmpiFor15 = false;
        embeddedUseInterpreted = false;
        defaultFilterTemplateId = "";
        defaultProfilingSettingsTemplateId = "";
        defaultTriggerSetId = "";

        jvmConfigurations = new ArrayList<JvmConfig>();
        netbeansConfig = new IdeHomeConfig(IdeHomeConfig.NETBEANS_CONFIG_ID);
        sunOneConfig = new IdeHomeConfig(IdeHomeConfig.SUN_ONE_CONFIG_ID);
        eclipseConfig = new EclipseConfig(EclipseConfig.ECLIPSE_CONFIG_ID);
        wsad5Config = new EclipseConfig(EclipseConfig.WSAD5_CONFIG_ID);
        rad6Config = new EclipseConfig(EclipseConfig.RAD6_CONFIG_ID);
        eclipse3Config = new EclipseConfig(EclipseConfig.ECLIPSE3_CONFIG_ID);
        jbuilderConfig = new PluginSource("jbuilderConfig");
        ideaConfig = new PluginSource("ideaConfig");
        idea4Config = new PluginSource("idea4Config");
        idea5Config = new PluginSource("idea5Config");
        idea6Config = new PluginSource("idea6Config");
        jdeveloperConfig = new PluginSource("jdeveloperConfig");
        messageFlags = new SessionStatus();
        directoryPresets = new DirectoryPresets();
        filterTemplates = new ArrayList<FilterTemplate>();
        triggerSets = new ArrayList<IdentifiedItem>();
        miscellaneousSettings = new MiscellaneousSettings();
        classPathSettings = new ClassPathSettings();
    }

    public boolean getSetupHasRun() {
        return setupHasRun;
    }

    public void setSetupHasRun(boolean setupHasRun) {
        this.setupHasRun = setupHasRun;
    }

    public boolean isShowQuickstart() {
        return showQuickstart;
    }

    public void setShowQuickstart(boolean showQuickstart) {
        this.showQuickstart = showQuickstart;
    }

    public String getBrowserCommand() {
        return browserCommand;
    }

    public void setBrowserCommand(String browserCommand) {
        this.browserCommand = browserCommand;
    }

    public String getExternalSourceViewerCommand() {
        return externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(String externalSourceViewerCommand) {
        this.externalSourceViewerCommand = externalSourceViewerCommand;
    }

    public int getLastExportFormatClass() {
        return lastExportFormatClass;
    }

    public void setLastExportFormatClass(int lastExportFormatClass) {
        this.lastExportFormatClass = lastExportFormatClass;
    }

    public boolean getEmbeddedUseJvmpiFor15() {
        return embeddedUseJvmpiFor15;
    }

    public void setEmbeddedUseJvmpiFor15(boolean useJvmpiFor15) {
        this.embeddedUseJvmpiFor15 = useJvmpiFor15;
    }

    public boolean getEmbeddedUseInterpreted() {
        return embeddedUseInterpreted;
    }

    public void setEmbeddedUseInterpreted(boolean useInterpreted) {
        this.embeddedUseInterpreted = useInterpreted;
    }

    /**
     * Linear search by id returning the first match, or null when no entry has that id; with
     * duplicate ids only the earliest in list order can be found.
     */
    public JvmConfig findJvmConfiguration(String jvmConfigId) {
        for (JvmConfig jvmConfiguration : jvmConfigurations) {
            if (jvmConfiguration.getId().equals(jvmConfigId))
                return jvmConfiguration;
        }
        return null;
    }

    public List<JvmConfig> getJvmConfigurations() {
        return jvmConfigurations;
    }

    /**
     * Stores the given list itself, not a copy; a later readConfig clears and refills that same
     * list object.
     */
    public void setJvmConfigurations(List<JvmConfig> jvmConfigurations) {
        this.jvmConfigurations = jvmConfigurations;
    }

    public String getDefaultJvmConfigurationId() {
        return defaultJvmConfigurationId;
    }

    public void setDefaultJvmConfigurationId(String defaultJvmConfigurationId) {
        this.defaultJvmConfigurationId = defaultJvmConfigurationId;
    }

    public int getLookAndFeel() {
        return lookAndFeel;
    }

    public void setLookAndFeel(int lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public IdeHomeConfig getNetbeansConfig() {
        return netbeansConfig;
    }

    public IdeHomeConfig getSunOneConfig() {
        return sunOneConfig;
    }

    public EclipseConfig getEclipseConfig() {
        return eclipseConfig;
    }

    public PluginSource getWsad5Config() {
        return wsad5Config;
    }

    public PluginSource getRad6Config() {
        return rad6Config;
    }

    public EclipseConfig getEclipse3Config() {
        return eclipse3Config;
    }

    public PluginSource getJbuilderConfig() {
        return jbuilderConfig;
    }

    public PluginSource getIdeaConfig() {
        return ideaConfig;
    }

    public PluginSource getIdea4Config() { return idea4Config; }

    public PluginSource getIdea5Config() { return idea5Config; }

    public PluginSource getIdea6Config() { return idea6Config; }

    public PluginSource getJdeveloperConfig() {
        return jdeveloperConfig;
    }

    public SessionStatus getMessageFlags() {
        return messageFlags;
    }

    public DirectoryPresets getDirectoryPresets() {
        return directoryPresets;
    }

    /**
     * Returns the live list; readConfig clears and refills it in place, so references held by
     * callers see the reloaded formats.
     */
    public List<ExportFormat> getExportFormats() {
        return exportFormats;
    }

    /**
     * Returns the first format whose name equals the argument, or appends and returns a new empty
     * one. Example: with formats ["csv"], asking for "html" adds a second entry, and asking for
     * "html" again returns that same object.
     */
    public ExportFormat findOrCreateExportFormat(String name) {
        for (ExportFormat exportFormat : exportFormats) {
            if (exportFormat.getName().equals(name))
                return exportFormat;
        }
        ExportFormat exportFormat = new ExportFormat();
        exportFormat.setName(name);
        exportFormats.add(exportFormat);
        return exportFormat;
    }

    /**
     * findFilterTemplate and findTriggerSet both delegate to EntryNames.findById over the current
     * list.
     */
    public FilterTemplate findFilterTemplate(String filterTemplateId) {
        return EntryNames.findById(filterTemplateId, filterTemplates);
    }

    public List<FilterTemplate> getFilterTemplates() {
        return filterTemplates;
    }

    /**
     * Like setJvmConfigurations, the list is kept by reference and is the one readFilterTemplates
     * later clears.
     */
    public void setFilterTemplates(List<FilterTemplate> filterTemplates) {
        this.filterTemplates = filterTemplates;
    }

    public IdentifiedItem findTriggerSet(String triggerSetId) {
        return EntryNames.findById(triggerSetId, triggerSets);
    }

    public List<IdentifiedItem> getTriggerSets() {
        return triggerSets;
    }

    /**
     * Kept by reference; readTriggerSets clears and refills this same list.
     */
    public void setTriggerSets(List<IdentifiedItem> triggerSets) {
        this.triggerSets = triggerSets;
    }

    public String getDefaultFilterTemplateId() {
        return defaultFilterTemplateId;
    }

    public void setDefaultFilterTemplateId(String defaultFilterTemplateId) {
        this.defaultFilterTemplateId = defaultFilterTemplateId;
    }

    public String getDefaultProfilingSettingsTemplateId() {
        return defaultProfilingSettingsTemplateId;
    }

    public void setDefaultProfilingSettingsTemplateId(String defaultProfilingSettingsTemplateId) {
        this.defaultProfilingSettingsTemplateId = defaultProfilingSettingsTemplateId;
    }

    public String getDefaultTriggerSetId() {
        return defaultTriggerSetId;
    }

    public void setDefaultTriggerSetId(String defaultTriggerSetId) {
        this.defaultTriggerSetId = defaultTriggerSetId;
    }

    public MiscellaneousSettings getMiscellaneousSettings() {
        return miscellaneousSettings;
    }

    public ClassPathSettings getClassPathSettings() {
        return classPathSettings;
    }

    /**
     * Writes the scalar settings first, then each section as its own child element of
     * generalSettings, and appends generalSettings to rootElm.
     */
    public void writeConfig(Element rootElm) {
        Element generalSettingsElm = new Element(GENERAL_SETTINGS_TAG);
        // The saved value is always true, not the current field, so once settings are written the
        // next read sees setup as done.
        writeBoolean(generalSettingsElm, SETUP_HAS_RUN_TAG, true);
        writeBoolean(generalSettingsElm, SHOW_QUICKSTART_TAG, showQuickstart);
        writeInt(generalSettingsElm, LOOK_AND_FEEL_TAG, lookAndFeel);
        writeString(generalSettingsElm, BROWSER_COMMAND_TAG, browserCommand);
        writeString(generalSettingsElm, EXTERNAL_SOURCE_VIEWER_COMMAND_TAG, externalSourceViewerCommand);
        writeInt(generalSettingsElm, LAST_EXPORT_FORMAT_CLASS_TAG, lastExportFormatClass);
        writeBoolean(generalSettingsElm, EMBEDDED_USE_JVMPI_FOR_15_TAG, embeddedUseJvmpiFor15);
        writeBoolean(generalSettingsElm, EMBEDDED_USE_INTERPRETED_TAG, embeddedUseInterpreted);
        writeString(generalSettingsElm, DEFAULT_FILTER_TEMPLATE_ID_TAG, defaultFilterTemplateId);
        writeString(generalSettingsElm, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_TAG, defaultProfilingSettingsTemplateId);
        writeString(generalSettingsElm, DEFAULT_TRIGGER_SET_ID_TAG, defaultTriggerSetId);
        writeJvmConfigurations(generalSettingsElm);
        // generalSettingsElm is attached here, before the remaining sections are written; they are
        // added to the same element object, so they still end up under rootElm.
        rootElm.addContent(generalSettingsElm);

        writeIntegrations(generalSettingsElm);
        writeMessageFlags(generalSettingsElm);
        writeDirectoryPresets(generalSettingsElm);
        writeExportFormats(generalSettingsElm);
        writeFilterTemplates(generalSettingsElm);
        writeTriggerSets(generalSettingsElm);
    }

    /**
     * Reads everything from the generalSettings child of rootElm, passing each field's current
     * value as the default argument for its tag. Sections replace list contents, while the owned
     * child objects read into themselves.
     */
    public void readConfig(Element rootElm) {
        Element generalSettingsElm = rootElm.getChild(GENERAL_SETTINGS_TAG);
        // With no generalSettings child, all fields, lists included, keep their current values and
        // PlatformInfo is not updated.
        if (generalSettingsElm == null)
            return;
        setupHasRun = readBoolean(generalSettingsElm, SETUP_HAS_RUN_TAG, setupHasRun);
        showQuickstart = readBoolean(generalSettingsElm, SHOW_QUICKSTART_TAG, showQuickstart);
        lookAndFeel = readInt(generalSettingsElm, LOOK_AND_FEEL_TAG, lookAndFeel);
        browserCommand = readString(generalSettingsElm, BROWSER_COMMAND_TAG, browserCommand);
        externalSourceViewerCommand = readString(generalSettingsElm, EXTERNAL_SOURCE_VIEWER_COMMAND_TAG, externalSourceViewerCommand);
        lastExportFormatClass = readInt(generalSettingsElm, LAST_EXPORT_FORMAT_CLASS_TAG, lastExportFormatClass);
        embeddedUseJvmpiFor15 = readBoolean(generalSettingsElm, EMBEDDED_USE_JVMPI_FOR_15_TAG, embeddedUseJvmpiFor15);
        embeddedUseInterpreted = readBoolean(generalSettingsElm, EMBEDDED_USE_INTERPRETED_TAG, embeddedUseInterpreted);
        defaultFilterTemplateId = readString(generalSettingsElm, DEFAULT_FILTER_TEMPLATE_ID_TAG, defaultFilterTemplateId);
        defaultProfilingSettingsTemplateId = readString(generalSettingsElm, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_TAG, defaultProfilingSettingsTemplateId);
        defaultTriggerSetId = readString(generalSettingsElm, DEFAULT_TRIGGER_SET_ID_TAG, defaultTriggerSetId);

        // The browser command is pushed to PlatformInfo whenever a generalSettings element is
        // found, after the scalar values are in place.
        PlatformInfo.setBrowserCommand(browserCommand);

        // Sections are read in the same order writeConfig emits them, followed by the
        // miscellaneous settings and class paths.
        readJvmConfigurations(generalSettingsElm);
        readIntegrations(generalSettingsElm);
        readMessageFlags(generalSettingsElm);
        readDirectoryPresets(generalSettingsElm);
        readExportFormats(generalSettingsElm);
        readFilterTemplates(generalSettingsElm);
        readTriggerSets(generalSettingsElm);
        readMiscellaneousAndClassPaths(generalSettingsElm);
    }

    /**
     * Both objects read from the generalSettings element itself rather than from a dedicated child
     * element.
     */
    private void readMiscellaneousAndClassPaths(Element generalSettingsElm) {
        miscellaneousSettings.loadSettings(generalSettingsElm);
        classPathSettings.loadPaths(generalSettingsElm);
    }

    /**
     * The default id is written through writeString into the jvmConfigurations element itself,
     * followed by one jvmConfiguration child per entry in list order.
     */
    private void writeJvmConfigurations(Element generalSettingsElm) {
        Element jvmConfigurationsElm = new Element(JVM_CONFIGURATIONS_TAG);
        writeString(jvmConfigurationsElm, DEFAULT_ID_TAG, defaultJvmConfigurationId);
        for (JvmConfig jvmConfiguration : jvmConfigurations) {
            Element jvmConfigurationElm = new Element(JVM_CONFIGURATION_TAG);
            jvmConfiguration.writeConfig(jvmConfigurationElm);
            jvmConfigurationsElm.addContent(jvmConfigurationElm);
        }
        generalSettingsElm.addContent(jvmConfigurationsElm);
    }

    /**
     * All twelve entries write into one integrations element; each was built with its own id, and
     * readIntegrations reads them back in the same order.
     */
    private void writeIntegrations(Element generalSettingsElm) {
        Element integrationsElm = new Element(INTEGRATIONS_TAG);
        netbeansConfig.writeConfig(integrationsElm);
        sunOneConfig.writeConfig(integrationsElm);
        eclipseConfig.writeConfig(integrationsElm);
        wsad5Config.writeConfig(integrationsElm);
        rad6Config.writeConfig(integrationsElm);
        eclipse3Config.writeConfig(integrationsElm);
        jbuilderConfig.writeConfig(integrationsElm);
        ideaConfig.writeConfig(integrationsElm);
        idea4Config.writeConfig(integrationsElm);
        idea5Config.writeConfig(integrationsElm);
        idea6Config.writeConfig(integrationsElm);
        jdeveloperConfig.writeConfig(integrationsElm);
        generalSettingsElm.addContent(integrationsElm);
    }

    /**
     * Message flags and directory presets each get their own wrapper element, matched by
     * readMessageFlags and readDirectoryPresets.
     */
    private void writeMessageFlags(Element generalSettingsElm) {
        Element messageFlagsElm = new Element(MESSAGE_FLAGS_TAG);
        messageFlags.writeConfig(messageFlagsElm);
        generalSettingsElm.addContent(messageFlagsElm);
    }

    private void writeDirectoryPresets(Element generalSettingsElm) {
        Element directoryPresetsElm = new Element(DIRECTORY_PRESETS_TAG);
        directoryPresets.writeConfig(directoryPresetsElm);
        generalSettingsElm.addContent(directoryPresetsElm);
    }

    /**
     * Each format gets an exportFormat child in list order; an empty list still writes an empty
     * exportFormats element.
     */
    private void writeExportFormats(Element generalSettingsElm) {
        Element exportFormatsElm = new Element(EXPORT_FORMATS_TAG);
        for (ExportFormat exportFormat : exportFormats) {
            Element exportFormatElm = new Element(EXPORT_FORMAT_TAG);
            exportFormat.writeConfig(exportFormatElm);
            exportFormatsElm.addContent(exportFormatElm);
        }
        generalSettingsElm.addContent(exportFormatsElm);
    }

    /**
     * Same wrapper-and-child layout as export formats: one filterTemplate child per template, in
     * list order.
     */
    private void writeFilterTemplates(Element generalSettingsElm) {
        Element filterTemplatesElm = new Element(FILTER_TEMPLATES_TAG);
        for (FilterTemplate filterTemplate : filterTemplates) {
            Element filterTemplateElm = new Element(FILTER_TEMPLATE_TAG);
            filterTemplate.writeConfig(filterTemplateElm);
            filterTemplatesElm.addContent(filterTemplateElm);
        }
        generalSettingsElm.addContent(filterTemplatesElm);
    }

    /**
     * Each trigger set writes itself into its own triggerSet child.
     */
    private void writeTriggerSets(Element generalSettingsElm) {
        Element triggerSetsElm = new Element(TRIGGER_SETS_TAG);
        for (IdentifiedItem triggerSet : triggerSets) {
            Element triggerSetElm = new Element(TRIGGER_SET_TAG);
            triggerSet.writeConfig(triggerSetElm);
            triggerSetsElm.addContent(triggerSetElm);
        }
        generalSettingsElm.addContent(triggerSetsElm);
    }

    private void readJvmConfigurations(Element generalSettingsElm) {
        // The list is cleared before the element check, so a file without jvmConfigurations yields
        // an empty list while defaultJvmConfigurationId keeps its previous value.
        jvmConfigurations.clear();
        Element jvmConfigurationsElm = generalSettingsElm.getChild(JVM_CONFIGURATIONS_TAG);
        if (jvmConfigurationsElm == null)
            return;
        for (Object o : jvmConfigurationsElm.getChildren(JVM_CONFIGURATION_TAG)) {
            Element jvmConfigurationElm = (Element) o;
            // Each saved entry becomes a fresh JvmConfig; ids are not checked, so duplicate ids
            // stay in the list.
            JvmConfig jvmConfiguration = new JvmConfig();
            jvmConfiguration.readConfig(jvmConfigurationElm);
            jvmConfigurations.add(jvmConfiguration);
        }
        // The default id is read after the list and is not checked against it, so it may name a
        // configuration that findJvmConfiguration cannot find.
        defaultJvmConfigurationId = readString(jvmConfigurationsElm, DEFAULT_ID_TAG, defaultJvmConfigurationId);
    }

    private void readIntegrations(Element generalSettingsElm) {
        Element integrationsElm = generalSettingsElm.getChild(INTEGRATIONS_TAG);
        // Without an integrations element, every entry keeps its constructor or previous state.
        if (integrationsElm == null)
            return;
        netbeansConfig.readConfig(integrationsElm);
        sunOneConfig.readConfig(integrationsElm);
        eclipseConfig.readConfig(integrationsElm);
        wsad5Config.readConfig(integrationsElm);
        rad6Config.readConfig(integrationsElm);
        eclipse3Config.readConfig(integrationsElm);
        jbuilderConfig.readConfig(integrationsElm);
        ideaConfig.readConfig(integrationsElm);
        idea4Config.readConfig(integrationsElm);
        idea5Config.readConfig(integrationsElm);
        idea6Config.readConfig(integrationsElm);
        jdeveloperConfig.readConfig(integrationsElm);
    }

    private void readMessageFlags(Element generalSettingsElm) {
        Element messageFlagsElm = generalSettingsElm.getChild(MESSAGE_FLAGS_TAG);
        // A missing element leaves message flags unchanged; readDirectoryPresets handles a missing
        // element the same way.
        if (messageFlagsElm == null)
            return;
        messageFlags.readConfig(messageFlagsElm);
    }

    private void readDirectoryPresets(Element generalSettingsElm) {
        Element directoryPresetsElm = generalSettingsElm.getChild(DIRECTORY_PRESETS_TAG);
        if (directoryPresetsElm == null)
            return;
        directoryPresets.readConfig(directoryPresetsElm);
    }

    private void readExportFormats(Element generalSettingsElm) {
        // Cleared first, so formats are replaced rather than merged; an absent exportFormats
        // element leaves the list empty.
        exportFormats.clear();
        Element exportFormatsElm = generalSettingsElm.getChild(EXPORT_FORMATS_TAG);
        if (exportFormatsElm == null)
            return;
        // Only exportFormat children are read; other children of exportFormats are ignored.
        for (Object o : exportFormatsElm.getChildren(EXPORT_FORMAT_TAG)) {
            Element exportFormatElm = (Element) o;
            ExportFormat exportFormat = new ExportFormat();
            exportFormat.readConfig(exportFormatElm);
            exportFormats.add(exportFormat);
        }
    }

    private void readFilterTemplates(Element generalSettingsElm) {
        // Filter templates and, below, trigger sets follow the same clear-then-rebuild pattern,
        // each item created empty and then filled by its own readConfig.
        filterTemplates.clear();
        Element filterTemplatesElm = generalSettingsElm.getChild(FILTER_TEMPLATES_TAG);
        if (filterTemplatesElm == null)
            return;
        for (Object o : filterTemplatesElm.getChildren(FILTER_TEMPLATE_TAG)) {
            Element filterTemplateElm = (Element) o;
            FilterTemplate filterTemplate = new FilterTemplate();
            filterTemplate.readConfig(filterTemplateElm);
            filterTemplates.add(filterTemplate);
        }
    }

    private void readTriggerSets(Element generalSettingsElm) {
        triggerSets.clear();
        Element triggerSetsElm = generalSettingsElm.getChild(TRIGGER_SETS_TAG);
        if (triggerSetsElm == null)
            return;
        for (Object o : triggerSetsElm.getChildren(TRIGGER_SET_TAG)) {
            Element triggerSetElm = (Element) o;
            IdentifiedItem triggerSet = new IdentifiedItem();
            triggerSet.readConfig(triggerSetElm);
            triggerSets.add(triggerSet);
        }
    }

}
