/*
 * Holds the application-wide preferences and saves them to and loads them from one generalSettings
 * XML element using JDOM. Simple preferences are stored as values on that element. JVM
 * configurations, IDE integrations, message flags, directory presets, export options and the lists
 * of filter templates, trigger sets, script probe sets and recording profiles each go into a child
 * element built by a matching private helper. readSettings mirrors writeSettings: it reads each
 * simple value with the current field as the default, rebuilds the JVM list and the named lists
 * from scratch, and lets nested objects read their own child elements. The static initializer
 * picks the platform default look and feel before any instance copies it into its own field.
 */
package com.zendeno.export;

import com.welneria.framework.selection.NameUtil;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.listener.XmlSettings;
import com.install4j.api.Util;
import com.zendeno.config.jvm.JvmCatalog;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.FilterSets;
import com.zendeno.settings.PathListSupport;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.probe.config.NamedScriptProbeGroup;
import com.zendeno.settings3.Feature;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.view.settings.HeapWalkerSettings;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Implements JvmCatalog by treating its own JreInstall list as the catalog and defaultJvmId as the
 * catalog's default entry.
 */
public class AppSettings extends PathListSupport implements JvmCatalog {
    /**
     * Look-and-feel codes kept as plain ints in the lookAndFeel field and saved as an int value.
     */
    public static final int LOOK_AND_FEEL_BASIC = 1;
    public static final int LOOK_AND_FEEL_COLORFUL = 2;
    public static final int LOOK_AND_FEEL_NATIVE = 3;
    /**
     * Set once by the static initializer below. Because it is public and not final, a later change
     * affects only AppSettings objects created afterwards, since each instance copies it in its
     * field initializer.
     */
    public static int defaultLookAndFeel;

    /**
     * When this system property is set, its value overrides the icon mode read from the file. It
     * must match an IconSize constant name exactly.
     */
    public static final String ICON_MODE_PROPERTY = "zendeno.iconMode";

    /**
     * XML names for elements and values. Renaming one stops files written under the old name from
     * being read back into that field.
     */
    private static final String GENERAL_SETTINGS = "generalSettings";
    private static final String JVM_CONFIGURATIONS = "jvmConfigurations";
    private static final String JVM_CONFIGURATION = "jvmConfiguration";
    private static final String INTEGRATIONS = "integrations";
    private static final String MESSAGE_FLAGS = "messageFlags";
    private static final String DIRECTORY_PRESETS = "directoryPresets";
    private static final String EXPORT_OPTIONS = "exportOptions";
    private static final String FILTER_TEMPLATES = "filterTemplates";
    private static final String FILTER_TEMPLATE = "filterTemplate";
    private static final String TRIGGER_SETS = "triggerSets";
    private static final String TRIGGER_SET = "triggerSet";
    private static final String SCRIPT_PROBE_SETS = "scriptProbeSets";
    private static final String SCRIPT_PROBE_SET = "scriptProbeSet";
    private static final String RECORDING_PROFILES = "recordingProfiles";
    private static final String RECORDING_PROFILE = "recordingProfile";
    private static final String SETUP_HAS_RUN = "setupHasRun";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String ICON_MODE = "iconMode";
    private static final String DEFAULT_ID = "defaultId";
    private static final String EXTERNAL_SOURCE_VIEWER_COMMAND = "externalSourceViewerCommand";
    private static final String DOCKER_COMMAND_LOCATION = "dockerCommandLocation";
    private static final String KUBECTL_LOCATION = "kubectlLocation";
    private static final String DEFAULT_FILTER_TEMPLATE_ID = "defaultFilterTemplateId";
    private static final String DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID = "defaultProfilingSettingsTemplateId";
    private static final String DEFAULT_TRIGGER_SET_ID = "defaultTriggerSetId";
    private static final String DEFAULT_SCRIPT_PROBE_SET_ID = "defaultScriptProbeSetId";
    private static final String REMEMBER_WINDOW_SIZES = "rememberWindowSizes";
    private static final String STORE_HEAP_DUMP_ANALYSIS = "storeHeapDumpAnalysis";

    static {
        // The order of the checks matters. macOS and Linux get the native look whatever their
        // color depth, and only other platforms fall through to the color check.
        if (Util.isMacOS()) {
            defaultLookAndFeel = LOOK_AND_FEEL_NATIVE;
        } else if (PlatformUtils.current.isLinux()) {
            defaultLookAndFeel = LOOK_AND_FEEL_NATIVE;
        } else if (isLowColorDisplay()) {
            defaultLookAndFeel = LOOK_AND_FEEL_COLORFUL;
        } else {
            defaultLookAndFeel = LOOK_AND_FEEL_BASIC;
        }
    }

    /**
     * True when the default screen uses fewer than 16 bits per pixel. Headless environments report
     * false because querying screen devices there throws HeadlessException.
     */
    private static boolean isLowColorDisplay() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        } else {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                    .getColorModel().getPixelSize() < 16;
        }
    }

    private boolean setupHasRun = false;
    private String externalSourceViewerCommand = "";
    private String dockerCommandLocation = "";
    private String kubectlLocation = "";
    /**
     * Filled in place by readJvmConfigurations. getJvms wraps whichever list object is current
     * when it is called.
     */
    private List<JreInstall> jvmConfigurations;
    private String defaultJvmId = "";
    /**
     * Starts at the platform default chosen in the static block, so the static initializer must
     * have run first, which class loading guarantees.
     */
    private int lookAndFeel = defaultLookAndFeel;
    private IconSize iconMode = IconSize.LARGE_WITH_TEXT;
    private JreList startupOptions;
    private IdeIntegration netBeansConfig;
    private IdeIntegration eclipseConfig;
    private IdeIntegration ideaConfig;
    private IdeIntegration jdeveloperConfig;
    private ExportPaths directoryPresets;
    private ExportOptions exportOptions;
    private List<NamedFilterList> filterTemplates;
    private List<TriggerGroup> triggerSets;
    private List<NamedScriptProbeGroup> scriptProbeSets;
    private List<RecordingProfile> recordingProfiles;
    /**
     * EnumMap keyed by Feature. The constructor fills it with one HiddenMessage per constant.
     */
    private EnumMap<Feature, HiddenMessage> messageFlags;
    private boolean rememberWindowSizes = true;
    private String defaultFilterTemplateId = "";
    private String defaultProfilingSettingsTemplateId = "";
    private String defaultTriggerSetId = "";
    private String defaultScriptProbeSetId = "";
    private boolean storeHeapDumpAnalysis = true;
    private HeapWalkerSettings heapWalkerSettings;
    private AgentSettings agentSettings;
    private FilterSets filterSets;

    /**
     * Creates every nested settings object and list up front, so none of the fields starts out
     * null for the getters or the read and write helpers.
     */
    public AppSettings() {
        jvmConfigurations = new ArrayList<JreInstall>();
        startupOptions = new JreList();
        // Each integration gets its own child element name, which is how all four can write into
        // one shared integrations element without clashing.
        netBeansConfig = new IdeIntegration(IdeIntegration.NETBEANS_CONFIG);
        eclipseConfig = new IdeIntegration(IdeIntegration.ECLIPSE_CONFIG);
        ideaConfig = new IdeIntegration(IdeIntegration.IDEA_CONFIG);
        jdeveloperConfig = new IdeIntegration(IdeIntegration.JDEVELOPER_CONFIG);
        messageFlags = new EnumMap<>(Feature.class);
        // The map holds one entry per Feature value, so getMessageFlag finds an entry for
        // every flag.
        for (Feature flag : Feature.values()) {
            messageFlags.put(flag, new HiddenMessage(flag));
        }
        directoryPresets = new ExportPaths();
        exportOptions = new ExportOptions();
        filterTemplates = new ArrayList<>();
        triggerSets = new ArrayList<>();
        scriptProbeSets = new ArrayList<>();
        recordingProfiles = new ArrayList<>();
        heapWalkerSettings = new HeapWalkerSettings();
        agentSettings = new AgentSettings();
        filterSets = new FilterSets();
    }

    public boolean isSetupHasRun() {
        return setupHasRun;
    }

    public void setSetupHasRun(final boolean setupHasRun) {
        this.setupHasRun = setupHasRun;
    }

    public String getExternalSourceViewerCommand() {
        return externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(final String externalSourceViewerCommand) {
        this.externalSourceViewerCommand = externalSourceViewerCommand;
    }

    public String getDockerCommandLocation() {
        return dockerCommandLocation;
    }

    public void setDockerCommandLocation(final String dockerCommandLocation) {
        this.dockerCommandLocation = dockerCommandLocation;
    }

    public String getKubectlLocation() {
        return kubectlLocation;
    }

    public void setKubectlLocation(final String kubectlLocation) {
        this.kubectlLocation = kubectlLocation;
    }

    /**
     * Scans the list in order and returns the first configuration whose key equals id. With
     * duplicate keys the earlier entry wins, and the result is null when nothing matches.
     */
    public JreInstall findJvmConfiguration(final String id) {
        for (JreInstall config : jvmConfigurations) {
            if (config.getKey().equals(id)) {
                return config;
            }
        }
        return null;
    }

    public List<JreInstall> getJvmConfigurations() {
        return jvmConfigurations;
    }

    @Override
    public List<JvmInfo> getJvms() {
        // The unmodifiable view stops catalog callers from editing the list and lets a
        // List<JreInstall> be returned as List<JvmInfo>. It reflects later changes to that same
        // list, but not a new list set through setJvmConfigurations.
        return java.util.Collections.unmodifiableList(jvmConfigurations);
    }

    /**
     * Goes through findById to findJvmConfiguration, so all three lookups share one search.
     */
    public JvmInfo findJvm(String id) {
        return findById(id);
    }

    @Override
    public JvmInfo findById(String id) {
        return findJvmConfiguration(id);
    }

    /**
     * The catalog's default id is the stored defaultJvmId, returned with no check that a
     * configuration with that key exists.
     */
    @Override
    public String getDefaultId() {
        return getDefaultJvmId();
    }

    public void setJvmConfigurations(final List<JreInstall> jvmConfigurations) {
        this.jvmConfigurations = jvmConfigurations;
    }

    public String getDefaultJvmId() {
        return defaultJvmId;
    }

    public void setDefaultJvmId(final String defaultJvmId) {
        this.defaultJvmId = defaultJvmId;
    }

    /**
     * True only when an id is set, a configuration with that key exists, and that configuration
     * reports itself valid. An empty or dangling id gives false rather than an exception.
     */
    public boolean isDefaultJvmConfigurationValid() {
        if (defaultJvmId.isEmpty()) {
            return false;
        }
        JreInstall config = findJvmConfiguration(defaultJvmId);
        if (config == null) {
            return false;
        }
        return config.isValid();
    }

    public int getLookAndFeel() {
        return lookAndFeel;
    }

    public void setLookAndFeel(final int lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
    }

    public IconSize getIconMode() {
        return iconMode;
    }

    public void setIconMode(final IconSize iconMode) {
        this.iconMode = iconMode;
    }

    public JreList getStartupOptions() {
        return startupOptions;
    }

    public IdeIntegration getNetBeansConfig() {
        return netBeansConfig;
    }

    public IdeIntegration getEclipseConfig() {
        return eclipseConfig;
    }

    public IdeIntegration getIdeaConfig() {
        return ideaConfig;
    }

    public IdeIntegration getJdeveloperConfig() {
        return jdeveloperConfig;
    }

    public EnumMap<Feature, HiddenMessage> getMessageFlags() {
        return messageFlags;
    }

    public boolean isRememberWindowSizes() {
        return rememberWindowSizes;
    }

    public void setRememberWindowSizes(final boolean rememberWindowSizes) {
        this.rememberWindowSizes = rememberWindowSizes;
    }

    public boolean isStoreHeapDumpAnalysis() {
        return storeHeapDumpAnalysis;
    }

    public void setStoreHeapDumpAnalysis(final boolean storeHeapDumpAnalysis) {
        this.storeHeapDumpAnalysis = storeHeapDumpAnalysis;
    }

    public ExportPaths getDirectoryPresets() {
        return directoryPresets;
    }

    public ExportOptions getExportOptions() {
        return exportOptions;
    }

    /**
     * The three named-list lookups use NameUtil.findByKey, while JVMs and recording profiles are
     * searched with hand-written loops in this class.
     */
    public NamedFilterList findFilterTemplate(final String id) {
        return NameUtil.findByKey(id, filterTemplates);
    }

    public List<NamedFilterList> getFilterTemplates() {
        return filterTemplates;
    }

    public void setFilterTemplates(final List<NamedFilterList> filterTemplates) {
        this.filterTemplates = filterTemplates;
    }

    public TriggerGroup findTriggerSet(final String id) {
        return NameUtil.findByKey(id, triggerSets);
    }

    public List<TriggerGroup> getTriggerSets() {
        return triggerSets;
    }

    public void setTriggerSets(final List<TriggerGroup> triggerSets) {
        this.triggerSets = triggerSets;
    }

    public NamedScriptProbeGroup findScriptProbeSet(final String id) {
        return NameUtil.findByKey(id, scriptProbeSets);
    }

    public List<NamedScriptProbeGroup> getScriptProbeSets() {
        return scriptProbeSets;
    }

    public void setScriptProbeSets(final List<NamedScriptProbeGroup> scriptProbeSets) {
        this.scriptProbeSets = scriptProbeSets;
    }

    public List<RecordingProfile> getRecordingProfiles() {
        return recordingProfiles;
    }

    public void setRecordingProfiles(final List<RecordingProfile> recordingProfiles) {
        this.recordingProfiles = recordingProfiles;
    }

    public String getDefaultFilterTemplateId() {
        return defaultFilterTemplateId;
    }

    public void setDefaultFilterTemplateId(final String defaultFilterTemplateId) {
        this.defaultFilterTemplateId = defaultFilterTemplateId;
    }

    public String getDefaultProfilingSettingsTemplateId() {
        return defaultProfilingSettingsTemplateId;
    }

    public void setDefaultProfilingSettingsTemplateId(final String defaultProfilingSettingsTemplateId) {
        this.defaultProfilingSettingsTemplateId = defaultProfilingSettingsTemplateId;
    }

    public String getDefaultTriggerSetId() {
        return defaultTriggerSetId;
    }

    public void setDefaultTriggerSetId(final String defaultTriggerSetId) {
        this.defaultTriggerSetId = defaultTriggerSetId;
    }

    public String getDefaultScriptProbeSetId() {
        return defaultScriptProbeSetId;
    }

    public void setDefaultScriptProbeSetId(final String defaultScriptProbeSetId) {
        this.defaultScriptProbeSetId = defaultScriptProbeSetId;
    }

    public HeapWalkerSettings getHeapWalkerSettings() {
        return heapWalkerSettings;
    }

    public AgentSettings getAgentSettings() {
        return agentSettings;
    }

    public FilterSets getFilterSets() {
        return filterSets;
    }

    @Override
    public void writeSettings(final Element element) {
        Element generalElement = new Element(GENERAL_SETTINGS);
        // Setup is always saved as having run, whatever the field holds, so a later read of this
        // output sets setupHasRun to true.
        writeBoolean(generalElement, SETUP_HAS_RUN, true);
        writeInt(generalElement, LOOK_AND_FEEL, lookAndFeel);

        writeEnum(generalElement, ICON_MODE, iconMode);

        writeString(generalElement, EXTERNAL_SOURCE_VIEWER_COMMAND, externalSourceViewerCommand);
        writeString(generalElement, DOCKER_COMMAND_LOCATION, dockerCommandLocation);
        writeString(generalElement, KUBECTL_LOCATION, kubectlLocation);

        writeBoolean(generalElement, REMEMBER_WINDOW_SIZES, rememberWindowSizes);

        writeString(generalElement, DEFAULT_FILTER_TEMPLATE_ID, defaultFilterTemplateId);

        writeString(generalElement, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID, defaultProfilingSettingsTemplateId);

        writeString(generalElement, DEFAULT_TRIGGER_SET_ID, defaultTriggerSetId);

        writeString(generalElement, DEFAULT_SCRIPT_PROBE_SET_ID, defaultScriptProbeSetId);

        writeBoolean(generalElement, STORE_HEAP_DUMP_ANALYSIS, storeHeapDumpAnalysis);

        writeJvmConfigurations(generalElement);
        // The element is attached before its other children are added. JDOM keeps the reference,
        // so content added afterwards still ends up inside the parent.
        element.addContent(generalElement);

        // These children are written in a fixed order. readSettings finds them by name, so this
        // order affects only the layout of the file.
        startupOptions.write(generalElement);
        writeIntegrations(generalElement);
        writeMessageFlags(generalElement);
        writeDirectoryPresets(generalElement);
        writeExportOptions(generalElement);
        writeFilterTemplates(generalElement);
        writeTriggerSets(generalElement);
        writeScriptProbeSets(generalElement);
        writeRecordingProfiles(generalElement);
    }

    @Override
    public void readSettings(final Element element) {
        // Without a generalSettings element nothing changes, not even the lists that would
        // otherwise be cleared below, so the current settings stay as they are.
        Element generalElement = element.getChild(GENERAL_SETTINGS);
        if (generalElement == null) {
            return;
        }
        // Each simple read passes the current field as its default, so the constructor's value or
        // an earlier value is what gets passed on when the file lacks an entry.
        setupHasRun = readBoolean(generalElement, SETUP_HAS_RUN, setupHasRun);

        lookAndFeel = readInt(generalElement, LOOK_AND_FEEL, lookAndFeel);

        iconMode = XmlSettings.readEnum(generalElement, ICON_MODE, iconMode);

        // Applied after the file value so the system property wins. IconSize.valueOf throws
        // IllegalArgumentException when the property names no constant.
        if (System.getProperty(ICON_MODE_PROPERTY) != null) {
            iconMode = IconSize.valueOf(System.getProperty(ICON_MODE_PROPERTY));
        }

        externalSourceViewerCommand = readString(generalElement, EXTERNAL_SOURCE_VIEWER_COMMAND, externalSourceViewerCommand);
        dockerCommandLocation = readString(generalElement, DOCKER_COMMAND_LOCATION, dockerCommandLocation);
        kubectlLocation = readString(generalElement, KUBECTL_LOCATION, kubectlLocation);

        rememberWindowSizes = readBoolean(generalElement, REMEMBER_WINDOW_SIZES, rememberWindowSizes);

        defaultFilterTemplateId = readString(generalElement, DEFAULT_FILTER_TEMPLATE_ID, defaultFilterTemplateId);

        defaultProfilingSettingsTemplateId = readString(generalElement, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID, defaultProfilingSettingsTemplateId);

        defaultTriggerSetId = readString(generalElement, DEFAULT_TRIGGER_SET_ID, defaultTriggerSetId);

        defaultScriptProbeSetId = readString(generalElement, DEFAULT_SCRIPT_PROBE_SET_ID, defaultScriptProbeSetId);

        // Legacy heapDumpAnalysisType attribute: "none" turns off storing the analysis
        Attribute heapDumpSetting = generalElement.getAttribute("heapDumpAnalysisType");
        // The old attribute is applied first and then used as the default for the newer
        // storeHeapDumpAnalysis read, so that newer key decides when it is present.
        if (heapDumpSetting != null && heapDumpSetting.getValue().equals("none")) {
            storeHeapDumpAnalysis = false;
        }

        storeHeapDumpAnalysis = readBoolean(generalElement, STORE_HEAP_DUMP_ANALYSIS, storeHeapDumpAnalysis);

        // Collections are read after the simple values. The JVM list and the four named lists are
        // cleared even when their element is missing, while integrations, message flags, presets
        // and export options keep their values in that case.
        readJvmConfigurations(generalElement);
        startupOptions.read(generalElement);
        readIntegrations(generalElement);
        readMessageFlags(generalElement);
        readDirectoryPresets(generalElement);
        readExportOptions(generalElement);
        readFilterTemplates(generalElement);
        readTriggerSets(generalElement);
        readScriptProbeSets(generalElement);
        readRecordingProfiles(generalElement);
        filterSets.loadFilterSets(generalElement);
        writeMemoryAndAgentSettings(generalElement);
    }

    private void writeMemoryAndAgentSettings(final Element generalElement) {
        heapWalkerSettings.writeTo(generalElement);
        agentSettings.writeSettings(generalElement);
    }

    /**
     * Writes defaultId on the jvmConfigurations element itself, then one jvmConfiguration child
     * per entry, in list order.
     */
    private void writeJvmConfigurations(final Element generalElement) {
        Element configurationsElement = new Element(JVM_CONFIGURATIONS);
        writeString(configurationsElement, DEFAULT_ID, defaultJvmId);
        for (JreInstall config : jvmConfigurations) {
            Element configurationElement = new Element(JVM_CONFIGURATION);
            config.writeSettings(configurationElement);
            configurationsElement.addContent(configurationElement);
        }
        generalElement.addContent(configurationsElement);
    }

    /**
     * All four integrations write into one integrations element, each under its own root name.
     */
    private void writeIntegrations(final Element generalElement) {
        Element integrationsElement = new Element(INTEGRATIONS);
        netBeansConfig.writeSettings(integrationsElement);
        eclipseConfig.writeSettings(integrationsElement);
        ideaConfig.writeSettings(integrationsElement);
        jdeveloperConfig.writeSettings(integrationsElement);
        generalElement.addContent(integrationsElement);
    }

    private void writeMessageFlags(final Element generalElement) {
        Element messageFlagsElement = new Element(MESSAGE_FLAGS);
        // EnumMap iterates in Feature declaration order, so the flags are written in a stable
        // order. Each HiddenMessage writes its own content into the shared element.
        for (HiddenMessage hiddenMessage : messageFlags.values()) {
            hiddenMessage.writeSettings(messageFlagsElement);
        }
        generalElement.addContent(messageFlagsElement);
    }

    /**
     * Presets and export options each get a wrapper element, so their short key names cannot
     * collide with the general ones.
     */
    private void writeDirectoryPresets(final Element generalElement) {
        Element directoryPresetsElement = new Element(DIRECTORY_PRESETS);
        directoryPresets.writeSettings(directoryPresetsElement);
        generalElement.addContent(directoryPresetsElement);
    }

    private void writeExportOptions(final Element generalElement) {
        Element exportOptionsElement = new Element(EXPORT_OPTIONS);
        exportOptions.writeSettings(exportOptionsElement);
        generalElement.addContent(exportOptionsElement);
    }

    private void writeFilterTemplates(final Element generalElement) {
        Element filterTemplatesElement = new Element(FILTER_TEMPLATES);
        for (NamedFilterList namedFilterList : filterTemplates) {
            Element filterTemplateElement = new Element(FILTER_TEMPLATE);
            namedFilterList.writeSettings(filterTemplateElement);
            filterTemplatesElement.addContent(filterTemplateElement);
        }
        generalElement.addContent(filterTemplatesElement);
    }

    private void writeTriggerSets(final Element generalElement) {
        Element triggerSetsElement = new Element(TRIGGER_SETS);
        for (TriggerGroup triggerSet : triggerSets) {
            Element triggerSetElement = new Element(TRIGGER_SET);
            triggerSet.writeSettings(triggerSetElement);
            triggerSetsElement.addContent(triggerSetElement);
        }
        generalElement.addContent(triggerSetsElement);
    }

    private void writeScriptProbeSets(final Element generalElement) {
        Element scriptProbeSetsElement = new Element(SCRIPT_PROBE_SETS);
        for (NamedScriptProbeGroup scriptProbeSet : scriptProbeSets) {
            Element scriptProbeSetElement = new Element(SCRIPT_PROBE_SET);
            scriptProbeSet.writeSettings(scriptProbeSetElement);
            scriptProbeSetsElement.addContent(scriptProbeSetElement);
        }
        generalElement.addContent(scriptProbeSetsElement);
    }

    private void writeRecordingProfiles(final Element generalElement) {
        Element recordingProfilesElement = new Element(RECORDING_PROFILES);
        for (RecordingProfile recordingProfile : recordingProfiles) {
            Element recordingProfileElement = new Element(RECORDING_PROFILE);
            recordingProfile.writeSettings(recordingProfileElement);
            recordingProfilesElement.addContent(recordingProfileElement);
        }
        generalElement.addContent(recordingProfilesElement);
    }

    /**
     * Clears the list first so a read replaces the entries instead of adding to them. If the
     * element is missing, the list stays empty and defaultJvmId keeps its old value.
     */
    private void readJvmConfigurations(final Element generalElement) {
        jvmConfigurations.clear();
        Element configurationsElement = generalElement.getChild(JVM_CONFIGURATIONS);
        if (configurationsElement == null) {
            return;
        }
        // Each child becomes a new JreInstall filled by its own readSettings, and file order is
        // kept.
        for (Element configurationElement : (List<Element>) configurationsElement.getChildren(JVM_CONFIGURATION)) {
            JreInstall config = new JreInstall();
            config.readSettings(configurationElement);
            jvmConfigurations.add(config);
        }
        // The default id is read after the list is rebuilt and is not checked against it.
        // isDefaultJvmConfigurationValid is what reports a dangling id.
        defaultJvmId = readString(configurationsElement, DEFAULT_ID, defaultJvmId);
    }

    /**
     * Each integration looks for its own named child, so a file missing one of them leaves that
     * integration unchanged.
     */
    private void readIntegrations(final Element generalElement) {
        Element integrationsElement = generalElement.getChild(INTEGRATIONS);
        if (integrationsElement == null) {
            return;
        }
        netBeansConfig.readSettings(integrationsElement);
        eclipseConfig.readSettings(integrationsElement);
        ideaConfig.readSettings(integrationsElement);
        jdeveloperConfig.readSettings(integrationsElement);
    }

    private void readMessageFlags(final Element generalElement) {
        Element messageFlagsElement = generalElement.getChild(MESSAGE_FLAGS);
        if (messageFlagsElement == null) {
            return;
        }

        // Translate setting
        Attribute showQuickstart = generalElement.getAttribute("showQuickstart");
        // This step runs only when a messageFlags element exists. Any showQuickstart value on
        // generalSettings other than "false" marks QUICKSTART as shown, and the flag's own
        // readSettings below may then override it. The get finds an entry because the constructor
        // added one for every Feature.
        if (showQuickstart != null && !showQuickstart.getValue().equals("false")) {
            messageFlags.get(Feature.QUICKSTART).setShown(true);
        }

        for (HiddenMessage hiddenMessage : messageFlags.values()) {
            hiddenMessage.readSettings(messageFlagsElement);
        }
    }

    private void readDirectoryPresets(final Element generalElement) {
        Element directoryPresetsElement = generalElement.getChild(DIRECTORY_PRESETS);
        if (directoryPresetsElement == null) {
            return;
        }
        directoryPresets.readSettings(directoryPresetsElement);
    }

    private void readExportOptions(final Element generalElement) {
        Element exportOptionsElement = generalElement.getChild(EXPORT_OPTIONS);
        if (exportOptionsElement == null) {
            return;
        }
        exportOptions.readSettings(exportOptionsElement);
    }

    /**
     * Uses the same clear-then-rebuild pattern as readJvmConfigurations. The trigger set, script
     * probe set and recording profile readers below follow it too.
     */
    private void readFilterTemplates(final Element generalElement) {
        filterTemplates.clear();
        Element filterTemplatesElement = generalElement.getChild(FILTER_TEMPLATES);
        if (filterTemplatesElement == null) {
            return;
        }
        for (Element filterTemplateElement : (List<Element>) filterTemplatesElement.getChildren(FILTER_TEMPLATE)) {
            NamedFilterList namedFilterList = new NamedFilterList();
            namedFilterList.readSettings(filterTemplateElement);
            filterTemplates.add(namedFilterList);
        }
    }

    private void readTriggerSets(final Element generalElement) {
        triggerSets.clear();
        Element triggerSetsElement = generalElement.getChild(TRIGGER_SETS);
        if (triggerSetsElement == null) {
            return;
        }
        for (Element triggerSetElement : (List<Element>) triggerSetsElement.getChildren(TRIGGER_SET)) {
            TriggerGroup triggerSet = new TriggerGroup();
            triggerSet.readSettings(triggerSetElement);
            triggerSets.add(triggerSet);
        }
    }

    private void readScriptProbeSets(final Element generalElement) {
        scriptProbeSets.clear();
        Element scriptProbeSetsElement = generalElement.getChild(SCRIPT_PROBE_SETS);
        if (scriptProbeSetsElement == null) {
            return;
        }
        for (Element scriptTriggerSetElement : (List<Element>) scriptProbeSetsElement.getChildren(SCRIPT_PROBE_SET)) {
            NamedScriptProbeGroup scriptTriggerSet = new NamedScriptProbeGroup();
            scriptTriggerSet.readSettings(scriptTriggerSetElement);
            scriptProbeSets.add(scriptTriggerSet);
        }
    }

    private void readRecordingProfiles(final Element generalElement) {
        recordingProfiles.clear();
        Element recordingProfilesElement = generalElement.getChild(RECORDING_PROFILES);
        if (recordingProfilesElement == null) {
            return;
        }
        for (Element recordingProfileElement : (List<Element>) recordingProfilesElement.getChildren(RECORDING_PROFILE)) {
            RecordingProfile recordingProfile = new RecordingProfile();
            recordingProfile.readSettings(recordingProfileElement);
            recordingProfiles.add(recordingProfile);
        }
    }

    /**
     * key must be non-null. An empty key returns null without scanning; otherwise the first
     * profile with an equal key wins, or null if none matches.
     */
    public RecordingProfile findRecordingProfile(final String key) {
        if (key.isEmpty()) {
            return null;
        }
        for (RecordingProfile profile : recordingProfiles) {
            if (profile.getKey().equals(key)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Finds an entry for any Feature as long as no entry has been removed through the map returned
     * by getMessageFlags.
     */
    public HiddenMessage getMessageFlag(final Feature messageFlag) {
        return messageFlags.get(messageFlag);
    }

}

// Local Variables:
// c-basic-offset: 4
// tab-width: 8
// End:
