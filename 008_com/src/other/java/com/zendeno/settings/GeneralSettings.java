/*
 * Holds the application-wide settings and saves and loads them as a generalSettings child of a
 * given parent element. The constructor creates every nested object and collection up front, so
 * the read methods fill existing objects in place, while setters can swap in whole lists. writeXml
 * puts scalar attributes on the element, attaches it, then appends one grouping child per
 * collection. readXml reads the same parts in the same order, then reads filter sets and snapshot
 * settings from the same element.
 */
package com.zendeno.settings;

import com.common.util.lookup.IdentifiableUtil;
import com.common.util.ui.Flags;
import com.common.util.ui.IconMode;
import com.common.util.ui.ItemContext;
import com.zendeno.model.ConfigNode;
import com.zendeno.filter.FilterSet;
import com.zendeno.config.probe.CustomProbeSet;
import com.zendeno.trigger.TriggerGroup;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.jdom.Element;

public class GeneralSettings extends ConfigNode {
    /**
     * Look-and-feel levels are stored as plain ints in lookAndFeel and in the lookAndFeel
     * attribute; the static block picks one as the default.
     */
    public static final int LOOK_AND_FEEL_LEVEL_1 = 1;
    public static final int LOOK_AND_FEEL_LEVEL_2 = 2;
    public static final int LOOK_AND_FEEL_LEVEL_3 = 3;

    /**
     * Computed once when the class loads; each new instance copies it into lookAndFeel during
     * construction, so assigning it later affects only instances created afterwards.
     */
    public static int defaultLookAndFeel;

    static {
        // Either standard look-and-feel condition selects level 3; otherwise the display decides,
        // so an 8-bit screen gives level 2 and a 24-bit or headless one gives level 1.
        if (Flags.useStandardLookAndFeel())
            defaultLookAndFeel = LOOK_AND_FEEL_LEVEL_3;
        else if (Flags.isStandardLookAndFeelCapable() && ItemContext.isEnabled())
            defaultLookAndFeel = LOOK_AND_FEEL_LEVEL_3;
        else
            defaultLookAndFeel = isLowColorDisplay() ? LOOK_AND_FEEL_LEVEL_2 : LOOK_AND_FEEL_LEVEL_1;
    }

    /**
     * Returns false when headless because getDefaultScreenDevice throws HeadlessException in that
     * mode, and an exception here would stop the class from loading through the static block.
     */
    private static boolean isLowColorDisplay() {
        if (GraphicsEnvironment.isHeadless())
            return false;
        // Fewer than 16 bits per pixel counts as low color: 8 gives true, while 16 or 32 give
        // false.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().
                getColorModel().getPixelSize() < 16;
    }


    /**
     * The node name of the general root node.
     */
    private static final String GENERAL_SETTINGS_TAG = "generalSettings";

    /**
     * These names form the saved XML layout; renaming one means files saved earlier no longer
     * supply that value, and its read receives only the current field as default.
     */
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
    private static final String CUSTOM_PROBE_SETS_TAG = "customProbeSets";
    private static final String CUSTOM_PROBE_SET_TAG = "customProbeSet";
    private static final String SETUP_HAS_RUN_ATTR = "setupHasRun";
    private static final String SHOW_QUICKSTART_ATTR = "showQuickstart";
    private static final String LOOK_AND_FEEL_ATTR = "lookAndFeel";
    private static final String ICON_MODE_ATTR = "iconMode";
    private static final String DEFAULT_ID_ATTR = "defaultId";
    private static final String EXTERNAL_VIEWER_ATTR = "externalSourceViewerCommand";
    private static final String LAST_EXPORT_FORMAT_ATTR = "lastExportFormatClass";
    private static final String DEFAULT_FILTER_TEMPLATE_ATTR = "defaultFilterTemplateId";
    private static final String DEFAULT_PROFILING_TEMPLATE_ATTR = "defaultProfilingSettingsTemplateId";
    private static final String DEFAULT_TRIGGER_SET_ATTR = "defaultTriggerSetId";
    private static final String DEFAULT_CUSTOM_PROBE_SET_ATTR = "defaultCustomProbeSetId";
    private static final String REMEMBER_WINDOW_SIZES_ATTR = "rememberWindowSizes";
    private static final String HEAP_DUMP_ATTR = "heapDumpAnalysisType";

    /**
     * Read from the file but not written from this field, since writeXml always saves true.
     */
    private boolean setupHasRun = false;
    private boolean showQuickstart = true;
    private String externalSourceViewerCommand = "";
    /**
     * Replaceable through setJvmConfigurations, but readJvmConfigurations clears and refills
     * whichever list is current, so a replacement list must support clear and add.
     */
    private List<JvmConfiguration> jvmConfigurations;
    /**
     * Saved as the defaultId attribute of the jvmConfigurations element, not on generalSettings;
     * findJvmConfiguration resolves it to an entry.
     */
    private String defaultJvmConfigurationId = "";
    /**
     * Starts from the class-wide default, so a file without a lookAndFeel attribute keeps the
     * level chosen for this display.
     */
    private int lookAndFeel = defaultLookAndFeel;
    private IconMode iconMode = IconMode.LARGE_WITH_TEXT;
    private AgentSettings agentSettings;
    private NetbeansConfig netbeansConfig;
    private IdeIntegration rad6Config;
    private PluginIntegration eclipse3Config;
    private IdeIntegration ideaConfig;
    private IdeIntegration jdeveloperConfig;
    /**
     * Created at declaration and never replaced: there is no setter, and readExportFormats refills
     * this same list.
     */
    private List<ExportFormat> exportFormats = new ArrayList<ExportFormat>();
    private ExportFormatClass lastExportFormatClass = ExportFormatClass.FORMAT_CLASS_HTML;
    private List<FilterSet> filterTemplates;
    private List<TriggerGroup> triggerSets;
    private List<CustomProbeSet> customProbeSets;
    /**
     * Filled in the constructor with one MessageFlag per HelpTopic; reading and writing iterate
     * these entries and never add or remove any.
     */
    private EnumMap<HelpTopic, MessageFlag> messageFlags;
    private boolean rememberWindowSizes = true;
    private String defaultFilterTemplateId = "";
    private String defaultProfilingSettingsTemplateId = "";
    private String defaultTriggerSetId = "";
    private String defaultCustomProbeSetId = "";
    private SaveMode heapDumpAnalysisType = SaveMode.DIRECTORY;
    private FilterSetRegistry filterSets;
    private SnapshotSettings snapshotSettings;

    /**
     * Creates every nested settings object and collection before any read, so the read methods can
     * fill them in place and no getter returns null on a fresh object.
     */
    public GeneralSettings() {
        jvmConfigurations = new ArrayList<JvmConfiguration>();
        agentSettings = new AgentSettings();
        netbeansConfig = new NetbeansConfig("netbeansConfig");
        // Each integration gets a distinct configuration name, which becomes its child element
        // inside integrations; two integrations sharing a name would read the same element.
        rad6Config = new PluginIntegration(PluginIntegration.RAD6_CONFIG_NAME);
        eclipse3Config = new PluginIntegration(PluginIntegration.ECLIPSE3_CONFIG_NAME);
        ideaConfig = new IdeIntegration(IdeIntegration.IDEA_CONFIG_NAME);
        jdeveloperConfig = new IdeIntegration(IdeIntegration.JDEVELOPER_CONFIG_NAME);
        messageFlags = new EnumMap<HelpTopic, MessageFlag>(HelpTopic.class);
        // One entry per topic means getMessageFlag finds a flag for every topic, as long as no
        // caller changes the map returned by getMessageFlags.
        for (HelpTopic topic : HelpTopic.values())
            messageFlags.put(topic, new MessageFlag(topic));
        directoryPresets = new DirectoryPresets();
        filterTemplates = new ArrayList<FilterSet>();
        triggerSets = new ArrayList<TriggerGroup>();
        customProbeSets = new ArrayList<CustomProbeSet>();
        filterSets = new FilterSetRegistry();
        snapshotSettings = new SnapshotSettings();
    }

    /**
     * Has no initializer, so its place after the constructor makes no difference; the constructor
     * assigns it.
     */
    private DirectoryPresets directoryPresets;


    public boolean isSetupHasRun() {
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

    public String getExternalSourceViewerCommand() {
        return externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(String externalSourceViewerCommand) {
        this.externalSourceViewerCommand = externalSourceViewerCommand;
    }

    public ExportFormatClass getLastExportFormatClass() {
        return lastExportFormatClass;
    }

    public void setLastExportFormatClass(ExportFormatClass lastExportFormatClass) {
        this.lastExportFormatClass = lastExportFormatClass;
    }

    /**
     * Linear scan that returns the first entry with an equal id, or null when none matches; with
     * duplicate ids the earlier entry wins.
     */
    public JvmConfiguration findJvmConfiguration(String id) {
        for (JvmConfiguration jvmConfiguration : jvmConfigurations)
            if (jvmConfiguration.getId().equals(id))
                return jvmConfiguration;
        return null;
    }

    /**
     * Returns the live list, so changes made through it are what writeXml saves.
     */
    public List<JvmConfiguration> getJvmConfigurations() {
        return jvmConfigurations;
    }

    public void setJvmConfigurations(List<JvmConfiguration> jvmConfigurations) {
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

    public IconMode getIconMode() {
        return iconMode;
    }

    public void setIconMode(IconMode iconMode) {
        this.iconMode = iconMode;
    }

    public AgentSettings getAgentSettings() {
        return agentSettings;
    }

    public NetbeansConfig getNetbeansConfig() {
        return netbeansConfig;
    }

    public IdeIntegration getRad6Config() {
        return rad6Config;
    }

    public PluginIntegration getEclipse3Config() {
        return eclipse3Config;
    }

    public IdeIntegration getIdeaConfig() {
        return ideaConfig;
    }

    public IdeIntegration getJdeveloperConfig() {
        return jdeveloperConfig;
    }

    public MessageFlag getMessageFlag(HelpTopic topic) {
        return messageFlags.get(topic);
    }

    /**
     * Returns the live map that both readMessageFlags and writeMessageFlags iterate.
     */
    public EnumMap<HelpTopic, MessageFlag> getMessageFlags()
    {
        return messageFlags;
    }


    public boolean isRememberWindowSizes() {
        return rememberWindowSizes;
    }

    public void setRememberWindowSizes(boolean rememberWindowSizes) {
        this.rememberWindowSizes = rememberWindowSizes;
    }

    public SaveMode getHeapDumpAnalysisType() {
        return heapDumpAnalysisType;
    }

    public void setHeapDumpAnalysisType(SaveMode heapDumpAnalysisType) {
        this.heapDumpAnalysisType = heapDumpAnalysisType;
    }

    public DirectoryPresets getDirectoryPresets() {
        return directoryPresets;
    }

    /**
     * Returns the live list; adding to it directly has the same effect on saving as
     * findOrCreateExportFormat.
     */
    public List<ExportFormat> getExportFormats() {
        return exportFormats;
    }

    /**
     * Returns the first format with an equal name, otherwise appends a new empty one, so repeated
     * calls with one name return the same object. With formats csv and html, asking for xml
     * appends a third entry and returns it.
     */
    public ExportFormat findOrCreateExportFormat(String name) {
        for (ExportFormat exportFormat : exportFormats) {
            if (exportFormat.getName().equals(name))
                return exportFormat;
        }
        ExportFormat newFormat = new ExportFormat();
        newFormat.setName(name);
        exportFormats.add(newFormat);
        return newFormat;
    }

    /**
     * Searches whichever list is currently held, including one passed to setFilterTemplates;
     * trigger sets and custom probe sets below are looked up the same way.
     */
    public FilterSet findFilterTemplate(String id) {
        return IdentifiableUtil.findById(id, filterTemplates);
    }

    public List<FilterSet> getFilterTemplates() {
        return filterTemplates;
    }

    public void setFilterTemplates(List<FilterSet> filterTemplates) {
        this.filterTemplates = filterTemplates;
    }

    public TriggerGroup findTriggerSet(String id) {
        return IdentifiableUtil.findById(id, triggerSets);
    }

    public List<TriggerGroup> getTriggerSets() {
        return triggerSets;
    }

    public void setTriggerSets(List<TriggerGroup> triggerSets) {
        this.triggerSets = triggerSets;
    }

    public CustomProbeSet findCustomProbeSet(String id) {
        return IdentifiableUtil.findById(id, customProbeSets);
    }

    public List<CustomProbeSet> getCustomProbeSets() {
        return customProbeSets;
    }

    public void setCustomProbeSets(List<CustomProbeSet> customProbeSets) {
        this.customProbeSets = customProbeSets;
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

    public String getDefaultCustomProbeSetId() {
        return defaultCustomProbeSetId;
    }

    public void setDefaultCustomProbeSetId(String defaultCustomProbeSetId) {
        this.defaultCustomProbeSetId = defaultCustomProbeSetId;
    }

    public FilterSetRegistry getFilterSets() {
        return filterSets;
    }

    public SnapshotSettings getSnapshotSettings() {
        return snapshotSettings;
    }

    /**
     * Writes this node including all children to an XML element.
     *
     * @param xmlElement the element to write to
     */
    @Override
    public void writeXml(Element xmlElement) {
        Element generalElement = new Element(GENERAL_SETTINGS_TAG);
        // Writes true rather than the field, so a saved file always marks setup as done and the
        // next readXml sets setupHasRun to true.
        writeBoolean(generalElement, SETUP_HAS_RUN_ATTR, true);
        writeBoolean(generalElement, SHOW_QUICKSTART_ATTR, showQuickstart);
        // Saved as the raw int level, so it reads back as that same level.
        writeInt(generalElement, LOOK_AND_FEEL_ATTR, lookAndFeel);
        writeEnum(generalElement, ICON_MODE_ATTR, iconMode);
        writeString(generalElement, EXTERNAL_VIEWER_ATTR, externalSourceViewerCommand);
        writeEnum(generalElement, LAST_EXPORT_FORMAT_ATTR, lastExportFormatClass);
        writeBoolean(generalElement, REMEMBER_WINDOW_SIZES_ATTR, rememberWindowSizes);
        writeString(generalElement, DEFAULT_FILTER_TEMPLATE_ATTR, defaultFilterTemplateId);
        writeString(generalElement, DEFAULT_PROFILING_TEMPLATE_ATTR, defaultProfilingSettingsTemplateId);
        writeString(generalElement, DEFAULT_TRIGGER_SET_ATTR, defaultTriggerSetId);
        writeString(generalElement, DEFAULT_CUSTOM_PROBE_SET_ATTR, defaultCustomProbeSetId);
        writeEnum(generalElement, HEAP_DUMP_ATTR, heapDumpAnalysisType);
        // JVM configurations become the first child of generalElement, ahead of all the groups
        // appended below.
        writeJvmConfigurations(generalElement);
        xmlElement.addContent(generalElement);

        // This order fixes the child order in the file; the group readers in this class find their
        // elements by name, so reordering does not change what they read.
        agentSettings.writeXml(generalElement);
        writeIntegrations(generalElement);
        writeMessageFlags(generalElement);
        writeDirectoryPresets(generalElement);
        writeExportFormats(generalElement);
        writeFilterTemplates(generalElement);
        writeTriggerSets(generalElement);
        writeCustomProbeSets(generalElement);
    }

    /**
     * Reads this node including all children from an XML element.
     *
     * @param xmlElement the element to read from
     */
    @Override
    public void readXml(Element xmlElement) {
        // Without a generalSettings child nothing is read: scalar fields and all collections keep
        // their current contents rather than being cleared.
        Element generalElement = xmlElement.getChild(GENERAL_SETTINGS_TAG);
        if (generalElement==null)
            return;

        // Each scalar read passes the field's current value as the default, so attributes absent
        // from the file leave constructor defaults or earlier values in place.
        setupHasRun = readBoolean(generalElement, SETUP_HAS_RUN_ATTR, setupHasRun);
        showQuickstart = readBoolean(generalElement, SHOW_QUICKSTART_ATTR, showQuickstart);
        lookAndFeel = readInt(generalElement, LOOK_AND_FEEL_ATTR, lookAndFeel);
        iconMode = readEnum(generalElement, ICON_MODE_ATTR, iconMode);
        externalSourceViewerCommand = readString(generalElement, EXTERNAL_VIEWER_ATTR, externalSourceViewerCommand);
        lastExportFormatClass = readEnum(generalElement, LAST_EXPORT_FORMAT_ATTR, lastExportFormatClass);
        rememberWindowSizes = readBoolean(generalElement, REMEMBER_WINDOW_SIZES_ATTR, rememberWindowSizes);
        defaultFilterTemplateId = readString(generalElement, DEFAULT_FILTER_TEMPLATE_ATTR, defaultFilterTemplateId);
        defaultProfilingSettingsTemplateId = readString(generalElement, DEFAULT_PROFILING_TEMPLATE_ATTR, defaultProfilingSettingsTemplateId);
        defaultTriggerSetId = readString(generalElement, DEFAULT_TRIGGER_SET_ATTR, defaultTriggerSetId);
        defaultCustomProbeSetId = readString(generalElement, DEFAULT_CUSTOM_PROBE_SET_ATTR, defaultCustomProbeSetId);
        heapDumpAnalysisType = readEnum(generalElement, HEAP_DUMP_ATTR, heapDumpAnalysisType);
        // Also reads defaultJvmConfigurationId, which sits on the jvmConfigurations element rather
        // than on generalElement.
        readJvmConfigurations(generalElement);

        // AgentSettings gets generalElement itself and finds its own content there, matching
        // writeXml, which wrote into the same element.
        agentSettings.readXml(generalElement);
        readIntegrations(generalElement);
        readMessageFlags(generalElement);
        readDirectoryPresets(generalElement);
        readExportFormats(generalElement);
        readFilterTemplates(generalElement);
        readTriggerSets(generalElement);
        readCustomProbeSets(generalElement);

        // Runs after the groups above and reads from the same generalElement.
        readFilterAndSnapshotSettings(generalElement);
    }

    private void readFilterAndSnapshotSettings(Element generalElement) {
        filterSets.readFilterSets(generalElement);
        snapshotSettings.readSnapshotSettings(generalElement);
    }

    /**
     * The default id goes on the grouping element and each configuration writes into its own
     * jvmConfiguration child; an empty list still writes the grouping element with the default id.
     */
    private void writeJvmConfigurations(Element parentElement) {
        Element jvmConfigurationsElement = new Element(JVM_CONFIGURATIONS_TAG);
        writeString(jvmConfigurationsElement, DEFAULT_ID_ATTR, defaultJvmConfigurationId);
        for (JvmConfiguration jvmConfiguration : jvmConfigurations) {
            Element jvmConfigurationElement = new Element(JVM_CONFIGURATION_TAG);
            jvmConfiguration.writeXml(jvmConfigurationElement);
            jvmConfigurationsElement.addContent(jvmConfigurationElement);
        }
        parentElement.addContent(jvmConfigurationsElement);
    }

    /**
     * Each integration adds its own named child, so all five share one integrations element.
     */
    private void writeIntegrations(Element parentElement) {
        Element integrationsElement = new Element(INTEGRATIONS_TAG);
        netbeansConfig.writeXml(integrationsElement);
        rad6Config.writeXml(integrationsElement);
        eclipse3Config.writeXml(integrationsElement);
        ideaConfig.writeXml(integrationsElement);
        jdeveloperConfig.writeXml(integrationsElement);
        parentElement.addContent(integrationsElement);
    }

    /**
     * All flags write into one messageFlags element, and each MessageFlag decides its own layout
     * inside it.
     */
    private void writeMessageFlags(Element parentElement) {
        Element messageFlagsElement = new Element(MESSAGE_FLAGS_TAG);
        // Flags are written in HelpTopic declaration order, which is EnumMap iteration order.
        for (MessageFlag messageFlag : messageFlags.values())
            messageFlag.writeXml(messageFlagsElement);
        parentElement.addContent(messageFlagsElement);
    }

    /**
     * Unlike the integrations, DirectoryPresets writes into a directoryPresets element created
     * here rather than adding its own child.
     */
    private void writeDirectoryPresets(Element parentElement) {
        Element directoryPresetsElement = new Element(DIRECTORY_PRESETS_TAG);
        directoryPresets.writeXml(directoryPresetsElement);
        parentElement.addContent(directoryPresetsElement);
    }

    /**
     * Each format is wrapped in an exportFormat element that ExportFormat fills with its name
     * attribute and option children, the nesting readExportFormats expects.
     */
    private void writeExportFormats(Element parentElement) {
        Element exportFormatsElement = new Element(EXPORT_FORMATS_TAG);
        for (ExportFormat exportFormat : exportFormats) {
            Element exportFormatElement = new Element(EXPORT_FORMAT_TAG);
            exportFormat.writeXml(exportFormatElement);
            exportFormatsElement.addContent(exportFormatElement);
        }
        parentElement.addContent(exportFormatsElement);
    }

    /**
     * Same wrapper pattern as export formats: one filterTemplate child per entry, in list order,
     * and an empty list still writes the grouping element.
     */
    private void writeFilterTemplates(Element parentElement) {
        Element filterTemplatesElement = new Element(FILTER_TEMPLATES_TAG);
        for (FilterSet filterTemplate : filterTemplates) {
            Element filterTemplateElement = new Element(FILTER_TEMPLATE_TAG);
            filterTemplate.writeXml(filterTemplateElement);
            filterTemplatesElement.addContent(filterTemplateElement);
        }
        parentElement.addContent(filterTemplatesElement);
    }

    /**
     * One triggerSet child per entry, in list order.
     */
    private void writeTriggerSets(Element parentElement) {
        Element triggerSetsElement = new Element(TRIGGER_SETS_TAG);
        for (TriggerGroup triggerSet : triggerSets) {
            Element triggerSetElement = new Element(TRIGGER_SET_TAG);
            triggerSet.writeXml(triggerSetElement);
            triggerSetsElement.addContent(triggerSetElement);
        }
        parentElement.addContent(triggerSetsElement);
    }

    /**
     * One customProbeSet child per entry, in list order.
     */
    private void writeCustomProbeSets(Element parentElement) {
        Element customProbeSetsElement = new Element(CUSTOM_PROBE_SETS_TAG);
        for (CustomProbeSet customProbeSet : customProbeSets) {
            Element customProbeSetElement = new Element(CUSTOM_PROBE_SET_TAG);
            customProbeSet.writeXml(customProbeSetElement);
            customProbeSetsElement.addContent(customProbeSetElement);
        }
        parentElement.addContent(customProbeSetsElement);
    }

    /**
     * Clears first, so a file without jvmConfigurations leaves an empty list while
     * defaultJvmConfigurationId keeps its value; each child becomes a new JvmConfiguration
     * appended in file order.
     */
    private void readJvmConfigurations(Element parentElement) {
        jvmConfigurations.clear();
        Element jvmConfigurationsElement = parentElement.getChild(JVM_CONFIGURATIONS_TAG);
        if (jvmConfigurationsElement==null)
            return;
        for (Object jvmConfigurationChild : jvmConfigurationsElement.getChildren(JVM_CONFIGURATION_TAG)) {
            Element jvmConfigurationElement = (Element)jvmConfigurationChild;
            JvmConfiguration jvmConfiguration = new JvmConfiguration();
            jvmConfiguration.readXml(jvmConfigurationElement);
            jvmConfigurations.add(jvmConfiguration);
        }
        // Read only when the grouping element exists, after the entries, from the element that
        // writeJvmConfigurations put it on.
        defaultJvmConfigurationId = readString(jvmConfigurationsElement, DEFAULT_ID_ATTR, defaultJvmConfigurationId);
    }

    /**
     * A missing integrations element leaves all five integrations unchanged; otherwise each looks
     * up its own child by name, and the IdeIntegration ones keep their values when that child is
     * absent.
     */
    private void readIntegrations(Element parentElement) {
        Element integrationsElement = parentElement.getChild(INTEGRATIONS_TAG);
        if (integrationsElement==null)
            return;
        netbeansConfig.readXml(integrationsElement);
        rad6Config.readXml(integrationsElement);
        eclipse3Config.readXml(integrationsElement);
        ideaConfig.readXml(integrationsElement);
        jdeveloperConfig.readXml(integrationsElement);
    }

    /**
     * Only the existing flags read, each finding its own data in the shared element; a missing
     * messageFlags element leaves every flag unchanged.
     */
    private void readMessageFlags(Element parentElement) {
        Element messageFlagsElement = parentElement.getChild(MESSAGE_FLAGS_TAG);
        if (messageFlagsElement==null)
            return;
        for (MessageFlag messageFlag : messageFlags.values())
            messageFlag.readXml(messageFlagsElement);
    }

    /**
     * A missing element leaves the presets as they were rather than resetting them.
     */
    private void readDirectoryPresets(Element parentElement) {
        Element directoryPresetsElement = parentElement.getChild(DIRECTORY_PRESETS_TAG);
        if (directoryPresetsElement==null)
            return;
        directoryPresets.readXml(directoryPresetsElement);
    }

    /**
     * Cleared before the lookup, so a file without exportFormats leaves none, and objects returned
     * earlier by findOrCreateExportFormat are no longer in the list afterwards.
     */
    private void readExportFormats(Element parentElement) {
        exportFormats.clear();
        Element exportFormatsElement = parentElement.getChild(EXPORT_FORMATS_TAG);
        if (exportFormatsElement==null)
            return;
        for (Object exportFormatChild : exportFormatsElement.getChildren(EXPORT_FORMAT_TAG)) {
            Element exportFormatElement = (Element)exportFormatChild;
            ExportFormat exportFormat = new ExportFormat();
            exportFormat.readXml(exportFormatElement);
            exportFormats.add(exportFormat);
        }
    }

    /**
     * Clears the current list in place, so it must be modifiable, and a missing filterTemplates
     * element leaves it empty; each child becomes a new FilterSet in file order.
     */
    private void readFilterTemplates(Element parentElement) {
        filterTemplates.clear();
        Element filterTemplatesElement = parentElement.getChild(FILTER_TEMPLATES_TAG);
        if (filterTemplatesElement==null)
            return;
        for (Object filterTemplateChild : filterTemplatesElement.getChildren(FILTER_TEMPLATE_TAG)) {
            Element filterTemplateElement = (Element)filterTemplateChild;
            FilterSet filterTemplate = new FilterSet();
            filterTemplate.readXml(filterTemplateElement);
            filterTemplates.add(filterTemplate);
        }
    }

    /**
     * Same pattern: cleared in place, left empty when the element is missing, refilled with new
     * TriggerGroup objects in file order.
     */
    private void readTriggerSets(Element parentElement) {
        triggerSets.clear();
        Element triggerSetsElement = parentElement.getChild(TRIGGER_SETS_TAG);
        if (triggerSetsElement==null)
            return;
        for (Object triggerSetChild : triggerSetsElement.getChildren(TRIGGER_SET_TAG)) {
            Element triggerSetElement = (Element)triggerSetChild;
            TriggerGroup triggerSet = new TriggerGroup();
            triggerSet.readXml(triggerSetElement);
            triggerSets.add(triggerSet);
        }
    }

    /**
     * Same pattern: cleared in place, left empty when the element is missing, refilled with new
     * CustomProbeSet objects in file order.
     */
    private void readCustomProbeSets(Element parentElement) {
        customProbeSets.clear();
        Element customProbeSetsElement = parentElement.getChild(CUSTOM_PROBE_SETS_TAG);
        if (customProbeSetsElement==null)
            return;
        for (Object customProbeSetChild : customProbeSetsElement.getChildren(CUSTOM_PROBE_SET_TAG)) {
            Element customProbeSetElement = (Element)customProbeSetChild;
            CustomProbeSet customProbeSet = new CustomProbeSet();
            customProbeSet.readXml(customProbeSetElement);
            customProbeSets.add(customProbeSet);
        }
    }
}
