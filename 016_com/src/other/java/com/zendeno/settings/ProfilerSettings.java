/*
 * Holds the profiler's general settings and moves them to and from one "generalSettings" XML
 * element with JDOM. save builds that element from the scalar fields, the nested setting objects
 * and the lists, and attaches it to the parent. Look-and-feel properties go directly on the parent
 * instead. load reads the same element back. Scalar fields fall back to their current values when
 * an attribute is missing. Nested objects are loaded in place, and each list is cleared and
 * rebuilt. registerIdProviders hands the id-bearing collections to a registry, and the find
 * methods search the live lists linearly.
 */
package com.zendeno.settings;

import com.welneria.framework.gui.flamegraph.FlameGraphColorization;
import com.welneria.framework.gui.laf.LookAndFeel;
import com.welneria.framework.gui.laf.LookAndFeelSettings;
import com.welneria.framework.util.Environment;
import com.welneria.framework.util.IconMode;
import com.zendeno.session.filters.FilterTemplate;
import com.zendeno.session.probes.ScriptProbeSet;
import com.zendeno.session.triggers.TriggerSet;
import com.zendeno.session.IdProviderRegistry;
import com.zendeno.session.SettingsBase;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * General profiler settings that are stored in and restored from XML.
 */
public class ProfilerSettings extends SettingsBase implements LookAndFeelSettings {
    /**
     * System property that load reads after the stored icon mode, so a non-null value replaces
     * whatever the XML held.
     */
    public static final String ICON_MODE_PROPERTY = "zendeno.iconMode"; //NOI18N

    private static final String DEFAULT_JVM_CONFIGURATION_ID = ""; //NOI18N

    private static final String DEFAULT_KUBECTL_OPTIONS = ""; //NOI18N

    private static final IconMode DEFAULT_ICON_MODE = IconMode.LARGE_WITH_TEXT;
    private static final boolean DEFAULT_REMEMBER_WINDOW_SIZES = true;
    private static final boolean DEFAULT_STORE_HEAP_DUMP_ANALYSIS = true;
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     * The value is fixed once at class initialisation and serves both as the initial highContrast
     * and as the default passed when it is saved.
     */
    private static final boolean HIGH_CONTRAST_FROM_PROPERTY = Boolean.getBoolean("zendeno.highContrastMode");
    private static final String DEFAULT_EXTERNAL_SOURCE_VIEWER_COMMAND = ""; //NOI18N

    private static final String DEFAULT_DOCKER_COMMAND_LOCATION = ""; //NOI18N

    private static final String DEFAULT_KUBECTL_LOCATION = ""; //NOI18N

    /**
     * Default maximum JFR size in megabytes.
     */
    public static final int DEFAULT_JFR_MAX_SIZE_MB = 1024;

    /**
     * Element and attribute names of the persisted XML; renaming any of them stops values written
     * under the old name from being read back.
     */
    private static final String GENERAL_SETTINGS_TAG = "generalSettings"; //NOI18N

    private static final String JVM_CONFIGURATIONS_TAG = "jvmConfigurations"; //NOI18N

    private static final String JVM_CONFIGURATION_TAG = "jvmConfiguration"; //NOI18N

    private static final String INTEGRATIONS_TAG = "integrations"; //NOI18N

    private static final String MESSAGE_FLAGS_TAG = "messageFlags"; //NOI18N

    private static final String DIRECTORY_PRESETS_TAG = "directoryPresets"; //NOI18N

    private static final String FILTER_TEMPLATES_TAG = "filterTemplates"; //NOI18N

    private static final String FILTER_TEMPLATE_TAG = "filterTemplate"; //NOI18N

    private static final String TRIGGER_SETS_TAG = "triggerSets"; //NOI18N

    private static final String TRIGGER_SET_TAG = "triggerSet"; //NOI18N

    private static final String SCRIPT_PROBE_SETS_TAG = "scriptProbeSets"; //NOI18N

    private static final String SCRIPT_PROBE_SET_TAG = "scriptProbeSet"; //NOI18N

    private static final String RECORDING_PROFILES_TAG = "recordingProfiles"; //NOI18N

    private static final String RECORDING_PROFILE_TAG = "recordingProfile"; //NOI18N

    private static final String FLAME_GRAPH_COLORIZATIONS_TAG = "flameGraphColorizations"; //NOI18N

    private static final String COLORIZATION_TAG = "colorization"; //NOI18N

    /**
     * Attribute that save writes with the constant value true rather than the field, so any saved
     * configuration reports setup as done once loaded.
     */
    private static final String SETUP_HAS_RUN_ATTR = "setupHasRun"; //NOI18N

    private static final String HIGH_CONTRAST_ATTR = "highContrast"; //NOI18N

    private static final String ICON_MODE_ATTR = "iconMode"; //NOI18N

    private static final String DEFAULT_ID_ATTR = "defaultId"; //NOI18N

    private static final String EXTERNAL_SOURCE_VIEWER_COMMAND_ATTR = "externalSourceViewerCommand"; //NOI18N

    private static final String REMEMBER_WINDOW_SIZES_ATTR = "rememberWindowSizes"; //NOI18N

    private static final String STORE_HEAP_DUMP_ANALYSIS_ATTR = "storeHeapDumpAnalysis"; //NOI18N

    private static final String JFR_MAX_SIZE_MB_ATTR = "jfrMaxSizeMB"; //NOI18N

    private static final String DOCKER_COMMAND_LOCATION_ATTR = "dockerCommandLocation"; //NOI18N

    private static final String KUBECTL_LOCATION_ATTR = "kubectlLocation"; //NOI18N

    private static final String KUBECTL_OPTIONS_ATTR = "kubectlOptions"; //NOI18N

    /**
     * Replaced wholesale by setJvmConfigurations, but cleared and refilled in place by load. A
     * list passed to the setter must therefore be modifiable and will be emptied on the next load.
     */
    private List<JvmConfiguration> jvmConfigurations;
    private NetworkSettings networkSettings;
    private IntegrationConfig netbeansIntegration;
    private IntegrationConfig eclipseIntegration;
    private IntegrationConfig jdeveloperIntegration;
    /**
     * Filled with one state per MessageFlag constant in the constructor; saving and loading
     * iterate over these states rather than over the XML.
     */
    private EnumMap<MessageFlag, MessageFlagState> messageFlags;
    private DirectoryPresets directoryPresets;
    private MiscSettings miscSettings;
    private List<FilterTemplate> filterTemplates;
    private List<TriggerSet> triggerSets;
    private List<ScriptProbeSet> scriptProbeSets;
    private List<RecordingProfile> recordingProfiles;
    private List<FlameGraphColorization> flameGraphColorizations;

    /**
     * Initialised to true, the same literal save passes as this attribute's default.
     */
    private boolean rememberWindowSizes = true;

    private boolean setupHasRun = false;
    private String externalSourceViewerCommand = DEFAULT_EXTERNAL_SOURCE_VIEWER_COMMAND;
    private String dockerCommandLocation = DEFAULT_DOCKER_COMMAND_LOCATION;
    private String kubectlLocation = DEFAULT_KUBECTL_LOCATION;
    private String kubectlOptions = "";

    /**
     * Empty means no default; isDefaultJvmConfigured returns false for it without searching, and
     * load only changes it when a jvmConfigurations element exists.
     */
    private String defaultJvmConfigurationId = ""; //NOI18N

    /**
     * May be replaced during load by the default when the read value is not among the currently
     * available look-and-feels.
     */
    private LookAndFeel lookAndFeel = LookAndFeelSettings.DEFAULT_LOOK_AND_FEEL;

    private boolean overrideFontName = false;
    private boolean overrideFontSize = false;

    private String fontName = "Dialog"; //NOI18N

    private int fontSize = 12;

    /**
     * Starts from the system property rather than a fixed constant, so a fresh instance can begin
     * in high-contrast mode.
     */
    private boolean highContrast = HIGH_CONTRAST_FROM_PROPERTY;

    private IconMode iconMode = DEFAULT_ICON_MODE;

    private boolean storeHeapDumpAnalysis = true;

    /**
     * Size in megabytes; the shown code applies no range check on set or load.
     */
    private int jfrMaxSizeMb = DEFAULT_JFR_MAX_SIZE_MB;

    /**
     * Every nested settings object and list is created here and never set to null by this class
     * except through the list setters. That lets load and save use them without null checks.
     */
    public ProfilerSettings() {
        jvmConfigurations = new ArrayList<JvmConfiguration>();
        networkSettings = new NetworkSettings();
        netbeansIntegration = new IntegrationConfig("netbeansConfig");
        eclipseIntegration = new IntegrationConfig("eclipseConfig");
        jdeveloperIntegration = new IntegrationConfig("jdeveloperConfig");
        messageFlags = new EnumMap<MessageFlag, MessageFlagState>(MessageFlag.class);
        // One entry per enum constant means getMessageFlag returns a non-null state for any flag
        // unless the map returned by getMessageFlags is altered.
        for (MessageFlag messageFlag : MessageFlag.values()) {
            messageFlags.put(messageFlag, new MessageFlagState(messageFlag));
        }
        directoryPresets = new DirectoryPresets();
        miscSettings = new MiscSettings();
        filterTemplates = new ArrayList<FilterTemplate>();
        triggerSets = new ArrayList<TriggerSet>();
        scriptProbeSets = new ArrayList<ScriptProbeSet>();
        recordingProfiles = new ArrayList<RecordingProfile>();
        flameGraphColorizations = new ArrayList<FlameGraphColorization>();
    }

    public boolean isSetupHasRun() {
        return setupHasRun;
    }

    public void setSetupHasRun(boolean setupHasRun) {
        this.setupHasRun = setupHasRun;
    }

    public String getExternalSourceViewerCommand() {
        return externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(String externalSourceViewerCommand) {
        this.externalSourceViewerCommand = externalSourceViewerCommand;
    }

    public String getDockerCommandLocation() {
        return dockerCommandLocation;
    }

    public void setDockerCommandLocation(String dockerCommandLocation) {
        this.dockerCommandLocation = dockerCommandLocation;
    }

    public String getKubectlLocation() {
        return kubectlLocation;
    }

    public void setKubectlLocation(String kubectlLocation) {
        this.kubectlLocation = kubectlLocation;
    }

    public String getKubectlOptions() {
        return kubectlOptions;
    }

    public void setKubectlOptions(String kubectlOptions) {
        this.kubectlOptions = kubectlOptions;
    }

    /**
     * Finds a <tt>JvmConfiguration</tt> with the given id. If no such configuration can be found, returns <tt>null</tt>.
     */
    public JvmConfiguration findJvmConfiguration(String id) {
        // Returns the first match in list order, so with duplicate ids the earlier configuration
        // wins. Calling getId().equals means a configuration with a null id would throw.
        for (JvmConfiguration jvmConfiguration : jvmConfigurations) {
            if (jvmConfiguration.getId().equals(id)) {
                return jvmConfiguration;
            }
        }

        return null;
    }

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

    /**
     * Returns whether the default JVM configuration exists and is configured.
     */
    public boolean isDefaultJvmConfigured() {
        // Short-circuits the empty id before any search; for example "" gives false even if some
        // configuration has an empty id.
        if (defaultJvmConfigurationId.isEmpty()) {
            return false;
        }
        // A stale id whose configuration was removed yields null here, which is reported as not
        // configured rather than failing.
        JvmConfiguration jvmConfiguration = findJvmConfiguration(defaultJvmConfigurationId);
        if (jvmConfiguration == null) {
            return false;
        }
        return jvmConfiguration.isConfigured();
    }

    @Override
    public LookAndFeel getLookAndFeel() {
        return lookAndFeel;
    }

    @Override
    public void setLookAndFeel(LookAndFeel lookAndFeel_) {
        lookAndFeel = lookAndFeel_;
    }

    @Override
    public boolean isOverrideFontName() {
        return overrideFontName;
    }

    @Override
    public void setOverrideFontName(boolean flag_) {
        overrideFontName = flag_;
    }

    @Override
    public boolean isOverrideFontSize() {
        return overrideFontSize;
    }

    @Override
    public void setOverrideFontSize(boolean overrideFontSize) {
        this.overrideFontSize = overrideFontSize;
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isHighContrast() {
        return highContrast;
    }

    public void setHighContrast(boolean highContrast) {
        this.highContrast = highContrast;
    }

    public IconMode getIconMode() {
        return iconMode;
    }

    public void setIconMode(IconMode iconMode_) {
        iconMode = iconMode_;
    }

    public NetworkSettings getNetworkSettings() {
        return networkSettings;
    }

    public IntegrationConfig getNetbeansIntegration() {
        return netbeansIntegration;
    }

    public IntegrationConfig getEclipseIntegration() {
        return eclipseIntegration;
    }

    public IntegrationConfig getJdeveloperIntegration() {
        return jdeveloperIntegration;
    }

    /**
     * Returns the live state object, so changes made through it are what saveMessageFlags writes
     * out.
     */
    public MessageFlagState getMessageFlag(MessageFlag messageFlag) {
        return messageFlags.get(messageFlag);
    }

    /**
     * Exposes the internal map itself, not a copy; removing entries would make getMessageFlag
     * return null for those flags.
     */
    public EnumMap<MessageFlag, MessageFlagState> getMessageFlags() {
        return messageFlags;
    }

    public boolean isRememberWindowSizes() {
        return rememberWindowSizes;
    }

    public void setRememberWindowSizes(boolean rememberWindowSizes) {
        this.rememberWindowSizes = rememberWindowSizes;
    }

    public boolean isStoreHeapDumpAnalysis() {
        return storeHeapDumpAnalysis;
    }

    public void setStoreHeapDumpAnalysis(boolean storeHeapDumpAnalysis) {
        this.storeHeapDumpAnalysis = storeHeapDumpAnalysis;
    }

    public int getJfrMaxSizeMb() {
        return jfrMaxSizeMb;
    }

    public void setJfrMaxSizeMb(int jfrMaxSizeMb) {
        this.jfrMaxSizeMb = jfrMaxSizeMb;
    }

    public DirectoryPresets getDirectoryPresets() {
        return directoryPresets;
    }

    public MiscSettings getMiscSettings() {
        return miscSettings;
    }

    /**
     * Returns the live list; code holding it sees load clear and refill it.
     */
    public List<FilterTemplate> getFilterTemplates() {
        return filterTemplates;
    }

    /**
     * The given list becomes the field, so later loads clear it in place.
     */
    public void setFilterTemplates(List<FilterTemplate> filterTemplates) {
        this.filterTemplates = filterTemplates;
    }

    public List<TriggerSet> getTriggerSets() {
        return triggerSets;
    }

    public void setTriggerSets(List<TriggerSet> triggerSets) {
        this.triggerSets = triggerSets;
    }

    public List<ScriptProbeSet> getScriptProbeSets() {
        return scriptProbeSets;
    }

    public void setScriptProbeSets(List<ScriptProbeSet> scriptProbeSets) {
        this.scriptProbeSets = scriptProbeSets;
    }

    public List<RecordingProfile> getRecordingProfiles() {
        return recordingProfiles;
    }

    public void setRecordingProfiles(List<RecordingProfile> recordingProfiles) {
        this.recordingProfiles = recordingProfiles;
    }

    public List<FlameGraphColorization> getFlameGraphColorizations() {
        return flameGraphColorizations;
    }

    @Override
    public void save(Element parent) {
        Element generalSettings = new Element(GENERAL_SETTINGS_TAG);

        // Written as true unconditionally, whatever setupHasRun currently holds.
        setBooleanAttribute(generalSettings, SETUP_HAS_RUN_ATTR, true);
        // Look-and-feel properties are written onto the outer parent, not generalSettings. They
        // are therefore stored even when generalSettings itself is not added below, and
        // readLafProperties reads them from the same place.
        saveLafProperties(parent);
        // The default passed here is the value of the zendeno.highContrastMode system property
        // at class load, so whether the attribute is written depends on how this JVM was started.
        writeBoolean(generalSettings, HIGH_CONTRAST_ATTR, highContrast, HIGH_CONTRAST_FROM_PROPERTY);
        // Each value is written together with its default constant; load reads it back through the
        // matching read method using the field's current value as fallback.
        writeEnum(generalSettings, ICON_MODE_ATTR, iconMode, DEFAULT_ICON_MODE);
        writeString(generalSettings, EXTERNAL_SOURCE_VIEWER_COMMAND_ATTR, externalSourceViewerCommand, DEFAULT_EXTERNAL_SOURCE_VIEWER_COMMAND);
        writeBoolean(generalSettings, REMEMBER_WINDOW_SIZES_ATTR, rememberWindowSizes, true);
        writeString(generalSettings, DOCKER_COMMAND_LOCATION_ATTR, dockerCommandLocation, DEFAULT_DOCKER_COMMAND_LOCATION);
        writeString(generalSettings, KUBECTL_LOCATION_ATTR, kubectlLocation, DEFAULT_KUBECTL_LOCATION);
        writeString(generalSettings, KUBECTL_OPTIONS_ATTR, kubectlOptions, DEFAULT_KUBECTL_OPTIONS);

        writeBoolean(generalSettings, STORE_HEAP_DUMP_ANALYSIS_ATTR, storeHeapDumpAnalysis, true);
        // The JFR limit is stored as a plain int attribute in megabytes against the 1024 default.
        writeInt(generalSettings, JFR_MAX_SIZE_MB_ATTR, jfrMaxSizeMb, DEFAULT_JFR_MAX_SIZE_MB);

        // Nested sections become child elements of generalSettings in this order, and each helper
        // decides for itself whether its element is added.
        saveJvmConfigurations(generalSettings);
        networkSettings.save(generalSettings);
        saveIntegrations(generalSettings);
        saveMessageFlags(generalSettings);
        saveDirectoryPresets(generalSettings);
        miscSettings.save(generalSettings);
        saveFilterTemplates(generalSettings);
        saveTriggerSets(generalSettings);
        saveScriptProbeSets(generalSettings);
        saveRecordingProfiles(generalSettings);
        saveFlameGraphColorizations(generalSettings);

        // The decision looks only at child elements of generalSettings, not at its attributes.
        // Without children the element is added only when Environment.isWriteAllSettings() is
        // true.
        if (!generalSettings.getChildren().isEmpty() || Environment.isWriteAllSettings()) {
            parent.addContent(generalSettings);
        }
    }

    @Override
    public void load(Element parent) {
        // Without a generalSettings element nothing is touched: all fields, lists and nested
        // objects keep their current values, and readLafProperties is skipped too.
        Element child = parent.getChild(GENERAL_SETTINGS_TAG);
        if (child == null) {
            return;
        }

        // Each read passes the current field as fallback, so a missing attribute leaves the value
        // the instance already had.
        setupHasRun = readBoolean(child, SETUP_HAS_RUN_ATTR, setupHasRun);
        // Reads from the outer parent to mirror saveLafProperties, and must run before the
        // availability check that follows.
        readLafProperties(parent);
        highContrast = readBoolean(child, HIGH_CONTRAST_ATTR, highContrast);

        // A look-and-feel read from XML that is not offered by LookAndFeel.getAvailable() in this
        // environment is reset to the default, so an unusable choice is never kept.
        if (!LookAndFeel.getAvailable().contains(lookAndFeel)) {
            lookAndFeel = LookAndFeelSettings.DEFAULT_LOOK_AND_FEEL;
        }

        // Raw casts through Enum are needed because readEnum returns a general Enum; the result is
        // cast back to IconMode.
        iconMode = (IconMode) readEnum(child, ICON_MODE_ATTR, (Enum) iconMode);
        // The zendeno.iconMode system property overrides the stored icon mode. valueOf throws
        // IllegalArgumentException if the property is not an exact IconMode constant name.
        if (System.getProperty(ICON_MODE_PROPERTY) != null) {
            iconMode = IconMode.valueOf(System.getProperty(ICON_MODE_PROPERTY));
        }

        externalSourceViewerCommand = readString(child, EXTERNAL_SOURCE_VIEWER_COMMAND_ATTR, externalSourceViewerCommand);
        rememberWindowSizes = readBoolean(child, REMEMBER_WINDOW_SIZES_ATTR, rememberWindowSizes);
        dockerCommandLocation = readString(child, DOCKER_COMMAND_LOCATION_ATTR, dockerCommandLocation);
        kubectlLocation = readString(child, KUBECTL_LOCATION_ATTR, kubectlLocation);
        kubectlOptions = readString(child, KUBECTL_OPTIONS_ATTR, kubectlOptions);

        // An attribute heapDumpAnalysisType equal to "none" switches storing off. Any other value
        // or no attribute leaves the field as it was.
        Attribute attribute = child.getAttribute("heapDumpAnalysisType"); //NOI18N
        if (attribute != null && attribute.getValue().equals("none")) { //NOI18N
            storeHeapDumpAnalysis = false;
        }
        // Runs after the check above and uses its result only as the fallback, so an explicit
        // storeHeapDumpAnalysis attribute takes precedence. For example,
        // heapDumpAnalysisType="none" with storeHeapDumpAnalysis="true" ends with true.
        storeHeapDumpAnalysis = readBoolean(child, STORE_HEAP_DUMP_ANALYSIS_ATTR, storeHeapDumpAnalysis);
        jfrMaxSizeMb = readInt(child, JFR_MAX_SIZE_MB_ATTR, jfrMaxSizeMb);

        // Sections are read from the generalSettings element, matching where save put them; the
        // list loaders discard existing entries first.
        loadJvmConfigurations(child);
        networkSettings.load(child);
        loadIntegrations(child);
        loadMessageFlags(child);
        loadDirectoryPresets(child);
        miscSettings.load(child);

        loadFilterTemplates(child);
        loadTriggerSets(child);
        loadScriptProbeSets(child);
        loadRecordingProfiles(child);
        loadFlameGraphColorizations(child);
    }

    /**
     * Writes the default id and one element per configuration in list order. load restores that
     * order, so indexes survive a round trip.
     */
    private void saveJvmConfigurations(Element parent) {
        Element jvmConfigurationsElement = new Element(JVM_CONFIGURATIONS_TAG);

        // The default id is an attribute on the container element, so it is only persisted if the
        // container itself is added.
        writeString(jvmConfigurationsElement, DEFAULT_ID_ATTR, defaultJvmConfigurationId, DEFAULT_JVM_CONFIGURATION_ID);

        for (JvmConfiguration jvmConfiguration : jvmConfigurations) {
            Element jvmConfigurationElement = new Element(JVM_CONFIGURATION_TAG);
            jvmConfiguration.save(jvmConfigurationElement);
            jvmConfigurationsElement.addContent(jvmConfigurationElement);
        }

        // With no configurations the container is dropped unless isWriteEmptyElements() is set,
        // which also drops any non-empty default id attribute on it.
        if (!jvmConfigurationsElement.getChildren().isEmpty() || isWriteEmptyElements()) {
            parent.addContent(jvmConfigurationsElement);
        }
    }

    private void saveIntegrations(Element parent) {
        Element integrations = new Element(INTEGRATIONS_TAG);

        // All three integrations write into the same integrations element, and the order here
        // matches loadIntegrations.
        netbeansIntegration.save(integrations);
        eclipseIntegration.save(integrations);
        jdeveloperIntegration.save(integrations);

        if (!integrations.getChildren().isEmpty() || isWriteEmptyElements()) {
            parent.addContent(integrations);
        }
    }

    private void saveMessageFlags(Element parent) {
        Element messageFlagsElement = new Element(MESSAGE_FLAGS_TAG);

        // The states write into messageFlagsElement itself, which is why the emptiness check below
        // tests attributes rather than children.
        for (MessageFlagState messageFlagState : messageFlags.values()) {
            messageFlagState.save(messageFlagsElement);
        }

        // Added only when some state wrote an attribute, or when isWriteEmptyElements() asks for
        // empty elements as well.
        if (!messageFlagsElement.getAttributes().isEmpty() || isWriteEmptyElements()) {
            parent.addContent(messageFlagsElement);
        }
    }

    private void saveDirectoryPresets(Element parent) {
        Element directoryPresetsElement = new Element(DIRECTORY_PRESETS_TAG);

        directoryPresets.save(directoryPresetsElement);

        if (!directoryPresetsElement.getAttributes().isEmpty() || isWriteEmptyElements()) {
            parent.addContent(directoryPresetsElement);
        }
    }

    private void saveFilterTemplates(Element parent) {
        // Returns before creating anything when there is nothing to write, unless empty elements
        // are requested; the same guard starts each of the list savers below.
        if (filterTemplates.isEmpty() && !isWriteEmptyElements()) {
            return;
        }

        Element filterTemplatesElement = new Element(FILTER_TEMPLATES_TAG);

        for (FilterTemplate filterTemplate : filterTemplates) {
            Element filterTemplateElement = new Element(FILTER_TEMPLATE_TAG);
            filterTemplate.save(filterTemplateElement);
            filterTemplatesElement.addContent(filterTemplateElement);
        }

        // Attached after all templates are written, so the container holds one filterTemplate
        // child per list entry in list order.
        parent.addContent(filterTemplatesElement);
    }

    private void saveTriggerSets(Element parent) {
        if (triggerSets.isEmpty() && !isWriteEmptyElements()) {
            return;
        }

        Element triggerSetsElement = new Element(TRIGGER_SETS_TAG);

        for (TriggerSet triggerSet : triggerSets) {
            Element triggerSetElement = new Element(TRIGGER_SET_TAG);
            triggerSet.save(triggerSetElement);
            triggerSetsElement.addContent(triggerSetElement);
        }

        parent.addContent(triggerSetsElement);
    }

    private void saveScriptProbeSets(Element parent) {
        if (scriptProbeSets.isEmpty() && !isWriteEmptyElements()) {
            return;
        }

        Element scriptProbeSetsElement = new Element(SCRIPT_PROBE_SETS_TAG);

        for (ScriptProbeSet scriptProbeSet : scriptProbeSets) {
            Element scriptProbeSetElement = new Element(SCRIPT_PROBE_SET_TAG);
            scriptProbeSet.save(scriptProbeSetElement);
            scriptProbeSetsElement.addContent(scriptProbeSetElement);
        }

        parent.addContent(scriptProbeSetsElement);
    }

    private void saveRecordingProfiles(Element parent) {
        if (recordingProfiles.isEmpty() && !isWriteEmptyElements()) {
            return;
        }

        Element recordingProfilesElement = new Element(RECORDING_PROFILES_TAG);

        for (RecordingProfile recordingProfile : recordingProfiles) {
            Element recordingProfileElement = new Element(RECORDING_PROFILE_TAG);
            recordingProfile.save(recordingProfileElement);
            recordingProfilesElement.addContent(recordingProfileElement);
        }

        parent.addContent(recordingProfilesElement);
    }

    private void saveFlameGraphColorizations(Element parent) {
        if (flameGraphColorizations.isEmpty() && !isWriteEmptyElements()) {
            return;
        }

        Element flameGraphColorizationsElement = new Element(FLAME_GRAPH_COLORIZATIONS_TAG);

        for (FlameGraphColorization flameGraphColorization : flameGraphColorizations) {
            Element colorizationElement = new Element(COLORIZATION_TAG);
            // Colorizations use writeTo rather than save, and loadFlameGraphColorizations reads
            // them with the matching readFrom.
            flameGraphColorization.writeTo(colorizationElement);
            flameGraphColorizationsElement.addContent(colorizationElement);
        }

        parent.addContent(flameGraphColorizationsElement);
    }

    private void loadJvmConfigurations(Element parent) {
        // Clearing before the presence check means a missing jvmConfigurations element leaves an
        // empty list, not the previous entries.
        jvmConfigurations.clear();

        Element child = parent.getChild(JVM_CONFIGURATIONS_TAG);
        if (child == null) {
            return;
        }

        List<Element> jvmConfigurationElements = child.getChildren(JVM_CONFIGURATION_TAG);
        for (Element jvmConfigurationElement : jvmConfigurationElements) {
            JvmConfiguration jvmConfiguration = new JvmConfiguration();
            jvmConfiguration.load(jvmConfigurationElement);
            jvmConfigurations.add(jvmConfiguration);
        }

        // Read after the configurations are rebuilt, with the current id as fallback; nothing
        // checks that the id matches a loaded configuration.
        defaultJvmConfigurationId = readString(child, DEFAULT_ID_ATTR, defaultJvmConfigurationId);
    }

    private void loadIntegrations(Element parent) {
        Element child = parent.getChild(INTEGRATIONS_TAG);
        if (child == null) {
            return;
        }

        // Loaded in place into the objects created by the constructor; a missing integrations
        // element leaves them unchanged.
        netbeansIntegration.load(child);
        eclipseIntegration.load(child);
        jdeveloperIntegration.load(child);
    }

    private void loadMessageFlags(Element parent) {
        Element child = parent.getChild(MESSAGE_FLAGS_TAG);
        if (child == null) {
            return;
        }

        // Read from the generalSettings element, not from messageFlags. It is only consulted when
        // a messageFlags element exists, and any value other than "false" sets QUICKSTART to
        // false.
        Attribute attribute = parent.getAttribute("showQuickstart"); //NOI18N
        if (attribute != null && !attribute.getValue().equals("false")) { //NOI18N
            messageFlags.get(MessageFlag.QUICKSTART).setValue(false);
        }

        // Runs after the showQuickstart check, so a QUICKSTART value stored under messageFlags can
        // override what that attribute set.
        for (MessageFlagState messageFlagState : messageFlags.values()) {
            messageFlagState.load(child);
        }
    }

    private void loadDirectoryPresets(Element parent) {
        Element child = parent.getChild(DIRECTORY_PRESETS_TAG);
        if (child == null) {
            return;
        }

        directoryPresets.load(child);
    }

    private void loadFilterTemplates(Element parent) {
        // Same pattern as the other list loaders: clear, then rebuild from child elements in
        // document order with a fresh object per element.
        filterTemplates.clear();

        Element child = parent.getChild(FILTER_TEMPLATES_TAG);
        if (child == null) {
            return;
        }

        List<Element> filterTemplateElements = child.getChildren(FILTER_TEMPLATE_TAG);
        for (Element filterTemplateElement : filterTemplateElements) {
            FilterTemplate filterTemplate = new FilterTemplate();
            filterTemplate.load(filterTemplateElement);
            filterTemplates.add(filterTemplate);
        }
    }

    private void loadTriggerSets(Element parent) {
        triggerSets.clear();

        Element child = parent.getChild(TRIGGER_SETS_TAG);
        if (child == null) {
            return;
        }

        List<Element> triggerSetElements = child.getChildren(TRIGGER_SET_TAG);
        for (Element triggerSetElement : triggerSetElements) {
            TriggerSet triggerSet = new TriggerSet();
            triggerSet.load(triggerSetElement);
            triggerSets.add(triggerSet);
        }
    }

    private void loadScriptProbeSets(Element parent) {
        scriptProbeSets.clear();

        Element child = parent.getChild(SCRIPT_PROBE_SETS_TAG);
        if (child == null) {
            return;
        }

        List<Element> scriptProbeSetElements = child.getChildren(SCRIPT_PROBE_SET_TAG);
        for (Element scriptProbeSetElement : scriptProbeSetElements) {
            ScriptProbeSet scriptProbeSet = new ScriptProbeSet();
            scriptProbeSet.load(scriptProbeSetElement);
            scriptProbeSets.add(scriptProbeSet);
        }
    }

    private void loadRecordingProfiles(Element parent) {
        recordingProfiles.clear();

        Element child = parent.getChild(RECORDING_PROFILES_TAG);
        if (child == null) {
            return;
        }

        List<Element> recordingProfileElements = child.getChildren(RECORDING_PROFILE_TAG);
        for (Element recordingProfileElement : recordingProfileElements) {
            RecordingProfile recordingProfile = new RecordingProfile();
            recordingProfile.load(recordingProfileElement);
            recordingProfiles.add(recordingProfile);
        }
    }

    private void loadFlameGraphColorizations(Element parent) {
        flameGraphColorizations.clear();

        Element child = parent.getChild(FLAME_GRAPH_COLORIZATIONS_TAG);
        if (child == null) {
            return;
        }

        List<Element> colorizationElements = child.getChildren(COLORIZATION_TAG);
        for (Element colorizationElement : colorizationElements) {
            // Each entry is a new object filled by readFrom; entries already in the list were
            // discarded by the clear above.
            FlameGraphColorization flameGraphColorization = new FlameGraphColorization();
            flameGraphColorization.readFrom(colorizationElement);
            flameGraphColorizations.add(flameGraphColorization);
        }
    }

    /**
     * Finds a <tt>RecordingProfile</tt> with the given id. If the id is empty or no such profile can be found,
     * returns <tt>null</tt>.
     */
    public RecordingProfile findRecordingProfile(String id) {
        // An empty id returns null at once, and a null id throws from isEmpty. Otherwise the first
        // profile with an equal id wins.
        if (id.isEmpty()) {
            return null;
        }

        for (RecordingProfile recordingProfile : recordingProfiles) {
            if (recordingProfile.getId().equals(id)) {
                return recordingProfile;
            }
        }

        return null;
    }

    /**
     * Registers network settings first, then the five id-bearing lists by reference, so later
     * changes to these lists are what the registry works with.
     */
    public void registerIdProviders(IdProviderRegistry registry) {
        networkSettings.registerIdProviders(registry);
        registry.idProviders(jvmConfigurations);
        registry.idProviders(filterTemplates);
        registry.idProviders(triggerSets);
        registry.idProviders(scriptProbeSets);
        registry.idProviders(recordingProfiles);
    }
}
