/*
 * Holds the application-wide preferences and maps them to a "generalSettings" XML element.
 * writeSettings writes scalar attributes only when they differ from their defaults. It then
 * appends each nested part, in a fixed order, through a private writeX helper or the part's own
 * writeSettings. readSettings reads the parts in the same order: list parts are cleared and
 * rebuilt, and scalar reads fall back to the current value. Look-and-feel properties live on the
 * parent element. After reading, system properties override the icon mode and the window-size
 * switch.
 */
package com.zendeno.settings3;

import com.welneria.framework.gui.flamegraph.ColorizationRule;
import com.welneria.framework.gui.laf.LafSettings;
import com.welneria.framework.gui.laf.LafType;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.IdProviderCallback;
import com.zendeno.filter.FilterSet;
import com.zendeno.b.probe.NamedProbe;
import com.zendeno.trigger.TriggerSet;

import java.util.ArrayList;
import java.util.EnumMap;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class GeneralSettings
        extends AbstractPathSettings
        implements LafSettings {
    /**
     * When this system property is set, its value replaces the stored icon mode at the end of
     * readSettings, so it must name an IconSize constant.
     */
    public static final String ICON_MODE_PROPERTY = "zendeno.iconMode";
    /**
     * When this system property is "true", readSettings forces rememberWindowSizes to false.
     */
    public static final String DISABLE_WINDOW_SIZE_CACHE_PROPERTY = "zendeno.disableWindowSizeCache";
    private static final String DEFAULT_SOURCE_VIEWER_COMMAND = "";
    private static final String DEFAULT_LOCATION = "";
    private static final IconSize DEFAULT_ICON_MODE = IconSize.LARGE_WITH_TEXT;
    private static final boolean DEFAULT_REMEMBER_WINDOW_SIZES = true;
    private static final boolean DEFAULT_STORE_HEAP_DUMP_ANALYSIS = true;
    /**
     * Evaluated once, at class initialization. Boolean.getBoolean is true only when the
     * "zendeno.highContrastMode" system property equals "true", ignoring case. The result is both
     * the field's starting value and the comparison default in writeSettings.
     */
    private static final boolean DEFAULT_HIGH_CONTRAST = Boolean.getBoolean("zendeno.highContrastMode");
    private static final String DEFAULT_DOCKER_COMMAND_LOCATION = "";
    private static final String DEFAULT_KUBECTL_LOCATION = "";
    private static final String DEFAULT_KUBECTL_OPTIONS = "";
    public static final int DEFAULT_JFR_MAX_SIZE_MB = 1024;
    private static final String TAG_GENERAL_SETTINGS = "generalSettings";
    private static final String TAG_JVM_CONFIGURATIONS = "jvmConfigurations";
    private static final String TAG_JVM_CONFIGURATION = "jvmConfiguration";
    private static final String TAG_INTEGRATIONS = "integrations";
    private static final String TAG_MESSAGE_FLAGS = "messageFlags";
    private static final String TAG_DIRECTORY_PRESETS = "directoryPresets";
    private static final String TAG_FILTER_TEMPLATES = "filterTemplates";
    private static final String TAG_FILTER_TEMPLATE = "filterTemplate";
    private static final String TAG_TRIGGER_SETS = "triggerSets";
    private static final String TAG_TRIGGER_SET = "triggerSet";
    private static final String TAG_SCRIPT_PROBE_SETS = "scriptProbeSets";
    private static final String TAG_SCRIPT_PROBE_SET = "scriptProbeSet";
    private static final String TAG_RECORDING_PROFILES = "recordingProfiles";
    private static final String TAG_RECORDING_PROFILE = "recordingProfile";
    private static final String TAG_FLAME_GRAPH_COLORIZATIONS = "flameGraphColorizations";
    private static final String TAG_COLORIZATION = "colorization";
    private static final String ATTR_SETUP_HAS_RUN = "setupHasRun";
    private static final String ATTR_HIGH_CONTRAST = "highContrast";
    private static final String ATTR_ICON_MODE = "iconMode";
    private static final String ATTR_DEFAULT_ID = "defaultId";
    private static final String ATTR_EXTERNAL_SOURCE_VIEWER_COMMAND = "externalSourceViewerCommand";
    private static final String ATTR_REMEMBER_WINDOW_SIZES = "rememberWindowSizes";
    private static final String ATTR_STORE_HEAP_DUMP_ANALYSIS = "storeHeapDumpAnalysis";
    private static final String ATTR_JFR_MAX_SIZE_MB = "jfrMaxSizeMB";
    private static final String ATTR_DOCKER_COMMAND_LOCATION = "dockerCommandLocation";
    private static final String ATTR_KUBECTL_LOCATION = "kubectlLocation";
    private static final String ATTR_KUBECTL_OPTIONS = "kubectlOptions";
    /**
     * Stays false until it is read or set. writeSettings always writes true, so reading back a
     * file saved by this class sets it.
     */
    private boolean setupHasRun = false;
    private String externalSourceViewerCommand = "";
    private java.util.List<Jre> jvmConfigurations;
    /**
     * An empty string means no default JVM, and isDefaultJvmConfigured then returns false without
     * scanning.
     */
    private String defaultJvmId = "";
    private LafType lookAndFeel = LafSettings.DEFAULT_LAF;
    private boolean antiAliasing = false;
    private boolean fontSmoothing = false;
    private String fontName = "Dialog";
    private int fontSize = 12;
    private boolean highContrast = DEFAULT_HIGH_CONTRAST;
    private IconSize iconMode = DEFAULT_ICON_MODE;
    private KeyBindings keyBindings;
    private IntegrationConfig netbeansConfig;
    private IntegrationConfig eclipseConfig;
    private IntegrationConfig jdeveloperConfig;
    private DirectoryPresets directoryPresets;
    private ExportOptions exportOptions;
    private java.util.List<FilterSet> filterTemplates;
    private java.util.List<TriggerSet> triggerSets;
    private java.util.List<NamedProbe> scriptProbeSets;
    private java.util.List<ProfileFilter> recordingProfiles;
    private java.util.List<ColorizationRule> colorizations;
    /**
     * Holds one MessageFlag per Feature constant, filled in the constructor, so getMessageFlag
     * returns non-null for every Feature.
     */
    private EnumMap<Feature, MessageFlag> messageFlags;
    private boolean rememberWindowSizes = true;
    private String dockerCommandLocation = "";
    private String kubectlLocation = "";
    private String kubectlOptions = "";
    private boolean storeHeapDumpAnalysis = true;
    /**
     * Starts at 1024, the same as DEFAULT_JFR_MAX_SIZE_MB. writeSettings compares against the
     * literal 1024.
     */
    private int jfrMaxSizeMb = 1024;

    /**
     * Every nested part and list is created here, so the getters return non-null objects until a
     * setter replaces a list. The three IntegrationConfig instances differ only in the element
     * name passed to them.
     */
    public GeneralSettings() {
        this.jvmConfigurations = new ArrayList<Jre>();
        this.keyBindings = new KeyBindings();
        this.netbeansConfig = new IntegrationConfig(IntegrationConfig.TAG_NETBEANS_CONFIG);
        this.eclipseConfig = new IntegrationConfig(IntegrationConfig.TAG_ECLIPSE_CONFIG);
        this.jdeveloperConfig = new IntegrationConfig(IntegrationConfig.TAG_JDEVELOPER_CONFIG);
        this.messageFlags = new EnumMap<>(Feature.class);
        for (Feature feature : Feature.values()) {
            this.messageFlags.put(feature, new MessageFlag(feature));
        }
        this.directoryPresets = new DirectoryPresets();
        this.exportOptions = new ExportOptions();
        this.filterTemplates = new ArrayList<FilterSet>();
        this.triggerSets = new ArrayList<TriggerSet>();
        this.scriptProbeSets = new ArrayList<NamedProbe>();
        this.recordingProfiles = new ArrayList<ProfileFilter>();
        this.colorizations = new ArrayList<ColorizationRule>();
    }

    public boolean isSetupHasRun() {
        return this.setupHasRun;
    }

    public void setSetupHasRun(boolean aSetupHasRun) {
        this.setupHasRun = aSetupHasRun;
    }

    public String getExternalSourceViewerCommand() {
        return this.externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(String aCommand) {
        this.externalSourceViewerCommand = aCommand;
    }

    public String getDockerCommandLocation() {
        return this.dockerCommandLocation;
    }

    public void setDockerCommandLocation(String aDockerCommandLocation) {
        this.dockerCommandLocation = aDockerCommandLocation;
    }

    public String getKubectlLocation() {
        return this.kubectlLocation;
    }

    public void setKubectlLocation(String aKubectlLocation) {
        this.kubectlLocation = aKubectlLocation;
    }

    public String getKubectlOptions() {
        return this.kubectlOptions;
    }

    public void setKubectlOptions(String aKubectlOptions) {
        this.kubectlOptions = aKubectlOptions;
    }

    /**
     * Scans in list order and returns the first configuration whose id equals aJvmId, or null when
     * none matches.
     */
    public Jre getJvmConfiguration(String aJvmId) {
        for (Jre configuration : this.jvmConfigurations) {
            if (!configuration.getId().equals(aJvmId)) continue;
            return configuration;
        }
        return null;
    }

    public java.util.List<Jre> getJvmConfigurations() {
        return this.jvmConfigurations;
    }

    /**
     * Replaces the list reference. Later reads clear and refill whichever list is held, and
     * registerIdProviders passes that same list.
     */
    public void setJvmConfigurations(java.util.List<Jre> aJvmConfigurations) {
        this.jvmConfigurations = aJvmConfigurations;
    }

    public String getDefaultJvmId() {
        return this.defaultJvmId;
    }

    public void setDefaultJvmId(String aDefaultJvmId) {
        this.defaultJvmId = aDefaultJvmId;
    }

    /**
     * Example: with defaultJvmId "a" and no configuration whose id is "a", the lookup returns null
     * and the method returns false. Only a found configuration decides the result, through
     * isConfigured.
     */
    public boolean isDefaultJvmConfigured() {
        if (this.defaultJvmId.isEmpty()) {
            return false;
        }
        Jre jvmConfiguration = this.getJvmConfiguration(this.defaultJvmId);
        if (jvmConfiguration == null) {
            return false;
        }
        return jvmConfiguration.isConfigured();
    }

    @Override
    public LafType getLookAndFeel() {
        return this.lookAndFeel;
    }

    @Override
    public void setLookAndFeel(LafType aLookAndFeel) {
        this.lookAndFeel = aLookAndFeel;
    }

    @Override
    public boolean isAntiAliasing() {
        return this.antiAliasing;
    }

    @Override
    public void setAntiAliasing(boolean anAntiAliasing) {
        this.antiAliasing = anAntiAliasing;
    }

    @Override
    public boolean isFontSmoothing() {
        return this.fontSmoothing;
    }

    @Override
    public void setFontSmoothing(boolean aFontSmoothing) {
        this.fontSmoothing = aFontSmoothing;
    }

    @Override
    public String getFontName() {
        return this.fontName;
    }

    @Override
    public void setFontName(String aFontName) {
        this.fontName = aFontName;
    }

    @Override
    public int getFontSize() {
        return this.fontSize;
    }

    @Override
    public void setFontSize(int aFontSize) {
        this.fontSize = aFontSize;
    }

    public boolean isHighContrast() {
        return this.highContrast;
    }

    public void setHighContrast(boolean aHighContrast) {
        this.highContrast = aHighContrast;
    }

    public IconSize getIconMode() {
        return this.iconMode;
    }

    public void setIconMode(IconSize anIconMode) {
        this.iconMode = anIconMode;
    }

    public KeyBindings getKeyBindings() {
        return this.keyBindings;
    }

    public IntegrationConfig getNetbeansConfig() {
        return this.netbeansConfig;
    }

    public IntegrationConfig getEclipseConfig() {
        return this.eclipseConfig;
    }

    public IntegrationConfig getJdeveloperConfig() {
        return this.jdeveloperConfig;
    }

    public MessageFlag getMessageFlag(Feature aFeature) {
        return this.messageFlags.get(aFeature);
    }

    public EnumMap<Feature, MessageFlag> getMessageFlags() {
        return this.messageFlags;
    }

    public boolean isRememberWindowSizes() {
        return this.rememberWindowSizes;
    }

    public void setRememberWindowSizes(boolean aRememberWindowSizes) {
        this.rememberWindowSizes = aRememberWindowSizes;
    }

    public boolean isStoreHeapDumpAnalysis() {
        return this.storeHeapDumpAnalysis;
    }

    public void setStoreHeapDumpAnalysis(boolean aStoreHeapDumpAnalysis) {
        this.storeHeapDumpAnalysis = aStoreHeapDumpAnalysis;
    }

    public int getJfrMaxSizeMb() {
        return this.jfrMaxSizeMb;
    }

    public void setJfrMaxSizeMb(int aJfrMaxSizeMb) {
        this.jfrMaxSizeMb = aJfrMaxSizeMb;
    }

    public DirectoryPresets getDirectoryPresets() {
        return this.directoryPresets;
    }

    public ExportOptions getExportOptions() {
        return this.exportOptions;
    }

    public java.util.List<FilterSet> getFilterTemplates() {
        return this.filterTemplates;
    }

    public void setFilterTemplates(java.util.List<FilterSet> aFilterTemplates) {
        this.filterTemplates = aFilterTemplates;
    }

    public java.util.List<TriggerSet> getTriggerSets() {
        return this.triggerSets;
    }

    public void setTriggerSets(java.util.List<TriggerSet> aTriggerSets) {
        this.triggerSets = aTriggerSets;
    }

    public java.util.List<NamedProbe> getScriptProbeSets() {
        return this.scriptProbeSets;
    }

    public void setScriptProbeSets(java.util.List<NamedProbe> aScriptProbeSets) {
        this.scriptProbeSets = aScriptProbeSets;
    }

    public java.util.List<ProfileFilter> getRecordingProfiles() {
        return this.recordingProfiles;
    }

    public void setRecordingProfiles(java.util.List<ProfileFilter> aRecordingProfiles) {
        this.recordingProfiles = aRecordingProfiles;
    }

    public java.util.List<ColorizationRule> getColorizations() {
        return this.colorizations;
    }

    @Override
    public void writeSettings(Element anElement) {
        Element element = new Element(TAG_GENERAL_SETTINGS);
        // Written as true whatever the field holds, so a file saved here marks setup as done when
        // it is read back.
        this.writeBoolean(element, ATTR_SETUP_HAS_RUN, true);
        // The look-and-feel properties are saved on the parent element, not on the new
        // "generalSettings" element. readSettings reads them from the parent in the same way.
        this.saveLafProperties(anElement);
        this.writeBooleanIfChanged(element, ATTR_HIGH_CONTRAST, this.highContrast, DEFAULT_HIGH_CONTRAST);
        this.writeEnumIfChanged(element, ATTR_ICON_MODE, this.iconMode, DEFAULT_ICON_MODE);
        this.writeAttributeIfChanged(element, ATTR_EXTERNAL_SOURCE_VIEWER_COMMAND, this.externalSourceViewerCommand, DEFAULT_SOURCE_VIEWER_COMMAND);
        this.writeBooleanIfChanged(element, ATTR_REMEMBER_WINDOW_SIZES, this.rememberWindowSizes, true);
        this.writeAttributeIfChanged(element, ATTR_DOCKER_COMMAND_LOCATION, this.dockerCommandLocation, DEFAULT_DOCKER_COMMAND_LOCATION);
        this.writeAttributeIfChanged(element, ATTR_KUBECTL_LOCATION, this.kubectlLocation, DEFAULT_KUBECTL_LOCATION);
        this.writeAttributeIfChanged(element, ATTR_KUBECTL_OPTIONS, this.kubectlOptions, DEFAULT_KUBECTL_OPTIONS);
        this.writeBooleanIfChanged(element, ATTR_STORE_HEAP_DUMP_ANALYSIS, this.storeHeapDumpAnalysis, true);
        this.writeIntIfChanged(element, ATTR_JFR_MAX_SIZE_MB, this.jfrMaxSizeMb, 1024);
        // The nested parts are appended in the same order that readSettings reads them. Each
        // private helper below attaches its own child only when it has content or expanded mode is
        // on.
        this.writeJvmConfigurations(element);
        this.keyBindings.writeSettings(element);
        this.writeIntegrations(element);
        this.writeMessageFlags(element);
        this.writeDirectoryPresets(element);
        this.exportOptions.writeSettings(element);
        this.writeFilterTemplates(element);
        this.writeTriggerSets(element);
        this.writeScriptProbeSets(element);
        this.writeRecordingProfiles(element);
        this.writeColorizations(element);
        // The element is attached when it has at least one child element or XmlSettings reports
        // expanded mode. Only children are checked here.
        if (!element.getChildren().isEmpty() || XmlSettings.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    @Override
    public void readSettings(Element aSettings) {
        // The try/finally applies the system-property overrides even when the element is missing
        // and the method returns early, or when a read throws.
        try {
            Element element = aSettings.getChild(TAG_GENERAL_SETTINGS);
            if (element == null) {
                return;
            }
            this.setupHasRun = this.readBoolean(element, ATTR_SETUP_HAS_RUN, this.setupHasRun);
            this.readLafProperties(aSettings);
            this.highContrast = this.readBoolean(element, ATTR_HIGH_CONTRAST, this.highContrast);
            // Runs after readLafProperties, so a stored look and feel that LafType.getAvailable
            // does not list is replaced by the default.
            if (!LafType.getAvailable().contains(this.lookAndFeel)) {
                this.lookAndFeel = LafSettings.DEFAULT_LAF;
            }
            this.iconMode = (IconSize)this.readEnum(element, ATTR_ICON_MODE, this.iconMode);
            this.externalSourceViewerCommand = this.readString(element, ATTR_EXTERNAL_SOURCE_VIEWER_COMMAND, this.externalSourceViewerCommand);
            this.rememberWindowSizes = this.readBoolean(element, ATTR_REMEMBER_WINDOW_SIZES, this.rememberWindowSizes);
            this.dockerCommandLocation = this.readString(element, ATTR_DOCKER_COMMAND_LOCATION, this.dockerCommandLocation);
            this.kubectlLocation = this.readString(element, ATTR_KUBECTL_LOCATION, this.kubectlLocation);
            this.kubectlOptions = this.readString(element, ATTR_KUBECTL_OPTIONS, this.kubectlOptions);
            // a "heapDumpAnalysisType" attribute with the value "none" turns storing off
            Attribute attribute = element.getAttribute("heapDumpAnalysisType");
            // This only pre-sets the field. The storeHeapDumpAnalysis read that follows uses it as
            // its fallback, so an explicit attribute still decides. Example: "none" with no
            // storeHeapDumpAnalysis attribute gives false, while adding
            // storeHeapDumpAnalysis="true" gives true.
            if (attribute != null && attribute.getValue().equals("none")) {
                this.storeHeapDumpAnalysis = false;
            }
            this.storeHeapDumpAnalysis = this.readBoolean(element, ATTR_STORE_HEAP_DUMP_ANALYSIS, this.storeHeapDumpAnalysis);
            this.jfrMaxSizeMb = this.readInt(element, ATTR_JFR_MAX_SIZE_MB, this.jfrMaxSizeMb);
            // The list readers below clear their list before looking for their child, so a missing
            // child leaves that list empty.
            this.readJvmConfigurations(element);
            this.keyBindings.readSettings(element);
            this.readIntegrations(element);
            this.readMessageFlags(element);
            this.readDirectoryPresets(element);
            this.exportOptions.readSettings(element);
            this.readFilterTemplates(element);
            this.readTriggerSets(element);
            this.readScriptProbeSets(element);
            this.readRecordingProfiles(element);
            this.readColorizations(element);
        } finally {
            // system properties take precedence over the stored values
            if (System.getProperty(ICON_MODE_PROPERTY) != null) {
                // IconSize.valueOf throws IllegalArgumentException for a name that is not an
                // IconSize constant. An exception thrown here replaces any exception from the try
                // block.
                this.iconMode = IconSize.valueOf(System.getProperty(ICON_MODE_PROPERTY));
            }
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
            // other value keeps the value that was read.
            if (Boolean.getBoolean(DISABLE_WINDOW_SIZE_CACHE_PROPERTY)) {
                this.rememberWindowSizes = false;
            }
        }
    }

    /**
     * defaultId is written only when it is non-empty, and each Jre writes into its own
     * "jvmConfiguration" child. The block is attached only when at least one configuration exists
     * or expanded mode is on, so a default id with no configurations is not saved.
     */
    private void writeJvmConfigurations(Element anElement) {
        Element element = new Element(TAG_JVM_CONFIGURATIONS);
        this.writeAttributeIfChanged(element, ATTR_DEFAULT_ID, this.defaultJvmId, "");
        for (Jre configuration : this.jvmConfigurations) {
            Element element2 = new Element(TAG_JVM_CONFIGURATION);
            configuration.writeSettings(element2);
            element.addContent(element2);
        }
        if (!element.getChildren().isEmpty() || this.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    /**
     * Each IntegrationConfig adds its own child only when its target directory is non-empty or
     * expanded mode is on. "integrations" is therefore attached only if at least one of them did
     * so.
     */
    private void writeIntegrations(Element anElement) {
        Element element = new Element(TAG_INTEGRATIONS);
        this.netbeansConfig.writeSettings(element);
        this.eclipseConfig.writeSettings(element);
        this.jdeveloperConfig.writeSettings(element);
        if (!element.getChildren().isEmpty() || this.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    /**
     * All flags write into the one "messageFlags" element. It is attached when that produced at
     * least one attribute or expanded mode is on.
     */
    private void writeMessageFlags(Element anElement) {
        Element element = new Element(TAG_MESSAGE_FLAGS);
        for (MessageFlag messageFlag : this.messageFlags.values()) {
            messageFlag.writeSettings(element);
        }
        if (!element.getAttributes().isEmpty() || this.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    /**
     * Attached when DirectoryPresets wrote at least one attribute or expanded mode is on.
     */
    private void writeDirectoryPresets(Element anElement) {
        Element element = new Element(TAG_DIRECTORY_PRESETS);
        this.directoryPresets.writeSettings(element);
        if (!element.getAttributes().isEmpty() || this.isExpandedMode()) {
            anElement.addContent(element);
        }
    }

    /**
     * The emptiness test comes first here. An empty list is skipped unless expanded mode is on, in
     * which case an empty "filterTemplates" element is written. Each template gets its own
     * "filterTemplate" child, in list order.
     */
    private void writeFilterTemplates(Element anElement) {
        if (this.filterTemplates.isEmpty() && !this.isExpandedMode()) {
            return;
        }
        Element element = new Element(TAG_FILTER_TEMPLATES);
        for (FilterSet filterSet : this.filterTemplates) {
            Element element2 = new Element(TAG_FILTER_TEMPLATE);
            filterSet.writeSettings(element2);
            element.addContent(element2);
        }
        anElement.addContent(element);
    }

    /**
     * Same pattern as writeFilterTemplates, with one "triggerSet" child per set.
     */
    private void writeTriggerSets(Element anElement) {
        if (this.triggerSets.isEmpty() && !this.isExpandedMode()) {
            return;
        }
        Element element = new Element(TAG_TRIGGER_SETS);
        for (TriggerSet triggerSet : this.triggerSets) {
            Element element2 = new Element(TAG_TRIGGER_SET);
            triggerSet.writeSettings(element2);
            element.addContent(element2);
        }
        anElement.addContent(element);
    }

    /**
     * Same pattern, with one "scriptProbeSet" child per probe.
     */
    private void writeScriptProbeSets(Element anElement) {
        if (this.scriptProbeSets.isEmpty() && !this.isExpandedMode()) {
            return;
        }
        Element element = new Element(TAG_SCRIPT_PROBE_SETS);
        for (NamedProbe namedProbe : this.scriptProbeSets) {
            Element element2 = new Element(TAG_SCRIPT_PROBE_SET);
            namedProbe.writeSettings(element2);
            element.addContent(element2);
        }
        anElement.addContent(element);
    }

    /**
     * Same pattern, with one "recordingProfile" child per profile.
     */
    private void writeRecordingProfiles(Element anElement) {
        if (this.recordingProfiles.isEmpty() && !this.isExpandedMode()) {
            return;
        }
        Element element = new Element(TAG_RECORDING_PROFILES);
        for (ProfileFilter profileFilter : this.recordingProfiles) {
            Element element2 = new Element(TAG_RECORDING_PROFILE);
            profileFilter.writeSettings(element2);
            element.addContent(element2);
        }
        anElement.addContent(element);
    }

    /**
     * Same pattern, with one "colorization" child per rule.
     */
    private void writeColorizations(Element anElement) {
        if (this.colorizations.isEmpty() && !this.isExpandedMode()) {
            return;
        }
        Element element = new Element(TAG_FLAME_GRAPH_COLORIZATIONS);
        for (ColorizationRule colorizationRule : this.colorizations) {
            Element element2 = new Element(TAG_COLORIZATION);
            colorizationRule.writeSettings(element2);
            element.addContent(element2);
        }
        anElement.addContent(element);
    }

    /**
     * The list is cleared before the missing-element check, so a file without "jvmConfigurations"
     * leaves no configurations. defaultJvmId is read only when the element exists; otherwise it
     * keeps its value.
     */
    private void readJvmConfigurations(Element anElement) {
        this.jvmConfigurations.clear();
        Element element = anElement.getChild(TAG_JVM_CONFIGURATIONS);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_JVM_CONFIGURATION)) {
            Jre jre = new Jre();
            jre.readSettings(element2);
            this.jvmConfigurations.add(jre);
        }
        this.defaultJvmId = this.readString(element, ATTR_DEFAULT_ID, this.defaultJvmId);
    }

    /**
     * A missing "integrations" child leaves all three target directories unchanged.
     */
    private void readIntegrations(Element anElement) {
        Element element = anElement.getChild(TAG_INTEGRATIONS);
        if (element == null) {
            return;
        }
        this.netbeansConfig.readSettings(element);
        this.eclipseConfig.readSettings(element);
        this.jdeveloperConfig.readSettings(element);
    }

    /**
     * The "showQuickstart" attribute is looked up on the element passed in, not on "messageFlags",
     * and only when "messageFlags" exists. Example: showQuickstart="true" calls setShown(false) on
     * the QUICKSTART flag before each flag reads its own settings.
     */
    private void readMessageFlags(Element anElement) {
        Element element = anElement.getChild(TAG_MESSAGE_FLAGS);
        if (element == null) {
            return;
        }
        // a "showQuickstart" attribute other than "false" clears the quickstart flag
        Attribute attribute = anElement.getAttribute("showQuickstart");
        if (attribute != null && !attribute.getValue().equals("false")) {
            this.messageFlags.get(Feature.QUICKSTART).setShown(false);
        }
        for (MessageFlag messageFlag : this.messageFlags.values()) {
            messageFlag.readSettings(element);
        }
    }

    /**
     * A missing child leaves the presets unchanged.
     */
    private void readDirectoryPresets(Element anElement) {
        Element element = anElement.getChild(TAG_DIRECTORY_PRESETS);
        if (element == null) {
            return;
        }
        this.directoryPresets.readSettings(element);
    }

    /**
     * Cleared before the lookup, so a missing "filterTemplates" child leaves the list empty.
     * Otherwise a new FilterSet is built for each "filterTemplate" child, in document order.
     */
    private void readFilterTemplates(Element anElement) {
        this.filterTemplates.clear();
        Element element = anElement.getChild(TAG_FILTER_TEMPLATES);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_FILTER_TEMPLATE)) {
            FilterSet filterSet = new FilterSet();
            filterSet.readSettings(element2);
            this.filterTemplates.add(filterSet);
        }
    }

    /**
     * Same clear-then-rebuild pattern, with one new TriggerSet per "triggerSet" child.
     */
    private void readTriggerSets(Element anElement) {
        this.triggerSets.clear();
        Element element = anElement.getChild(TAG_TRIGGER_SETS);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_TRIGGER_SET)) {
            TriggerSet triggerSet = new TriggerSet();
            triggerSet.readSettings(element2);
            this.triggerSets.add(triggerSet);
        }
    }

    /**
     * Same pattern, with one new NamedProbe per "scriptProbeSet" child.
     */
    private void readScriptProbeSets(Element anElement) {
        this.scriptProbeSets.clear();
        Element element = anElement.getChild(TAG_SCRIPT_PROBE_SETS);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_SCRIPT_PROBE_SET)) {
            NamedProbe namedProbe = new NamedProbe();
            namedProbe.readSettings(element2);
            this.scriptProbeSets.add(namedProbe);
        }
    }

    /**
     * Same pattern, with one new ProfileFilter per "recordingProfile" child.
     */
    private void readRecordingProfiles(Element anElement) {
        this.recordingProfiles.clear();
        Element element = anElement.getChild(TAG_RECORDING_PROFILES);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_RECORDING_PROFILE)) {
            ProfileFilter profileFilter = new ProfileFilter();
            profileFilter.readSettings(element2);
            this.recordingProfiles.add(profileFilter);
        }
    }

    /**
     * Same pattern, with one new ColorizationRule per "colorization" child.
     */
    private void readColorizations(Element anElement) {
        this.colorizations.clear();
        Element element = anElement.getChild(TAG_FLAME_GRAPH_COLORIZATIONS);
        if (element == null) {
            return;
        }
        for (Element element2 : element.getChildren(TAG_COLORIZATION)) {
            ColorizationRule colorizationRule = new ColorizationRule();
            colorizationRule.readSettings(element2);
            this.colorizations.add(colorizationRule);
        }
    }

    /**
     * An empty id returns null without scanning. Otherwise the first profile with an equal id is
     * returned, or null if there is none.
     */
    public ProfileFilter getRecordingProfile(String anId) {
        if (anId.isEmpty()) {
            return null;
        }
        for (ProfileFilter profileFilter : this.recordingProfiles) {
            if (!profileFilter.getId().equals(anId)) continue;
            return profileFilter;
        }
        return null;
    }

    /**
     * Passes the key bindings' providers to the callback, followed by five lists: JVM
     * configurations, filter templates, trigger sets, script probe sets and recording profiles.
     */
    public void registerIdProviders(IdProviderCallback aRegistrator) {
        this.keyBindings.registerIdProviders(aRegistrator);
        aRegistrator.idProviders(this.jvmConfigurations);
        aRegistrator.idProviders(this.filterTemplates);
        aRegistrator.idProviders(this.triggerSets);
        aRegistrator.idProviders(this.scriptProbeSets);
        aRegistrator.idProviders(this.recordingProfiles);
    }
}
