/*
 * Holds the application-wide preferences and saves them to, and loads them from, one
 * generalSettings element beneath a caller's root element. Scalar preferences become attributes.
 * Each collection, such as JVM configurations, export formats, filter templates, trigger sets,
 * custom probe sets and recording profiles, goes into its own container child, with one
 * sub-element per entry filled by the entry's own writeTo or writeSettings. readFrom first loads
 * the filter sets from the root, then reads the attributes and hands each child section to a
 * matching private reader. The lists are held by reference and are cleared and refilled in place
 * on every read.
 */
package com.zendeno.settings;

import com.welneria.framework.platform.Labeled;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.export.AgentSettings;
import com.zendeno.export.JreInstall;
import com.zendeno.view.settings.HeapWalkerSettings;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.platform.SystemUtil;
import com.A.A.B.chooser.EntryNames;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.a.filter.FilterSet;
import com.zendeno.probe.ProbeProvider;
import com.zendeno.trigger.TriggerSet;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

public class GeneralSettings extends SessionConfigBase
{
    /**
     * Values of lookAndFeel, which is stored as a plain int attribute.
     */
    public final static int DISPLAY_MODE_NORMAL = 1;
    public final static int DISPLAY_MODE_LOW_COLOR = 2;
    public final static int DISPLAY_MODE_LARGE_SCALE = 3;
    
    /**
     * Chosen once, when the class loads, by the static block below, and copied into lookAndFeel as
     * each instance is built; changing it later only affects instances created afterwards.
     */
    public static int defaultLookAndFeel;
    
    /**
     * Headless environments have no screen, so they count as full color. Otherwise the default
     * screen's color model decides: an 8-bit palette gives a pixel size of 8, which is below 16
     * and yields true, while 16, 24 or 32-bit displays yield false.
     */
    private static boolean isLowColorDisplay()
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return false;
        }
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        GraphicsConfiguration graphicsConfig = device.getDefaultConfiguration();
        ColorModel colorModel = graphicsConfig.getColorModel();
        return colorModel.getPixelSize() < 16;
    }

    static
    {
        // macOS, and Windows when SwingUtils.isJava15OrOlder is false, get the large scale mode.
        // Every other case gets the low color mode only on a display under 16 bits per pixel, and
        // normal otherwise.
        if (SystemUtil.isMacOs())
        {
            defaultLookAndFeel = DISPLAY_MODE_LARGE_SCALE;
        }
        else if (SystemUtil.isWindows() && !SwingUtils.isJava15OrOlder())
        {
            defaultLookAndFeel = DISPLAY_MODE_LARGE_SCALE;
        }
        else
        {
            // GraphicsEnvironment is only touched on this branch, so macOS and Windows startups
            // never query the screen here.
            defaultLookAndFeel = isLowColorDisplay() ? DISPLAY_MODE_LOW_COLOR : DISPLAY_MODE_NORMAL;
        }
    }
    
    private static final String GENERAL_SETTINGS_ELEMENT = "generalSettings";
    private static final String JVM_CONFIGURATIONS_ELEMENT = "jvmConfigurations";
    private static final String JVM_CONFIGURATION_ELEMENT = "jvmConfiguration";
    private static final String INTEGRATIONS_ELEMENT = "integrations";
    private static final String MESSAGE_FLAGS_ELEMENT = "messageFlags";
    private static final String DIRECTORY_PRESETS_ELEMENT = "directoryPresets";
    private static final String EXPORT_FORMATS_ELEMENT = "exportFormats";
    private static final String EXPORT_FORMAT_ELEMENT = "exportFormat";
    private static final String FILTER_TEMPLATES_ELEMENT = "filterTemplates";
    private static final String FILTER_TEMPLATE_ELEMENT = "filterTemplate";
    private static final String TRIGGER_SETS_ELEMENT = "triggerSets";
    private static final String TRIGGER_SET_ELEMENT = "triggerSet";
    private static final String CUSTOM_PROBE_SETS_ELEMENT = "customProbeSets";
    private static final String CUSTOM_PROBE_SET_ELEMENT = "customProbeSet";
    private static final String RECORDING_PROFILES_ELEMENT = "recordingProfiles";
    private static final String RECORDING_PROFILE_ELEMENT = "recordingProfile";
    
    private static final String SETUP_HAS_RUN_ATTRIBUTE = "setupHasRun";
    private static final String SHOW_QUICKSTART_ATTRIBUTE = "showQuickstart";
    private static final String LOOK_AND_FEEL_ATTRIBUTE = "lookAndFeel";
    private static final String ICON_MODE_ATTRIBUTE = "iconMode";
    private static final String DEFAULT_ID_ATTRIBUTE = "defaultId";
    private static final String EXTERNAL_SOURCE_VIEWER_COMMAND_ATTRIBUTE = "externalSourceViewerCommand";
    private static final String LAST_EXPORT_FORMAT_CLASS_ATTRIBUTE = "lastExportFormatClass";
    private static final String DEFAULT_FILTER_TEMPLATE_ID_ATTRIBUTE = "defaultFilterTemplateId";
    private static final String DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_ATTRIBUTE = "defaultProfilingSettingsTemplateId";
    private static final String DEFAULT_TRIGGER_SET_ID_ATTRIBUTE = "defaultTriggerSetId";
    private static final String DEFAULT_CUSTOM_PROBE_SET_ID_ATTRIBUTE = "defaultCustomProbeSetId";
    private static final String REMEMBER_WINDOW_SIZES_ATTRIBUTE = "rememberWindowSizes";
    private static final String HEAP_DUMP_ANALYSIS_TYPE_ATTRIBUTE = "heapDumpAnalysisType";

    /**
     * Starts false, so a fresh instance that was never read reports setup as not yet run.
     */
    private boolean setupHasRun = false;
    private boolean showQuickstart = true;
    private String externalSourceViewerCommand = "";
    
    /**
     * Holds JreInstall entries. defaultJvmId names one of them by id, but nothing here checks that
     * such an entry exists.
     */
    private List jvmConfigurations = new ArrayList();
    /**
     * Empty until set or read; findJvmConfiguration given this value returns null unless some
     * entry has an empty id.
     */
    private String defaultJvmId = "";
    
    private int lookAndFeel = defaultLookAndFeel;
    private IconSize iconMode = IconSize.LARGE_WITH_TEXT;

    /**
     * Written and read directly on the generalSettings element, not under a child element of its
     * own.
     */
    private JavaEditorSettings startupSettings = new JavaEditorSettings();

    /**
     * Each IdeConfig writes under its own child name inside the integrations element, which lets
     * the four share one parent.
     */
    private IdeConfig netbeansConfig = new IdeConfig(IdeConfig.NETBEANS_CONFIG_ELEMENT);
    private IdeConfig eclipseConfig = new IdeConfig(IdeConfig.ECLIPSE_CONFIG_ELEMENT);
    private IdeConfig ideaConfig = new IdeConfig(IdeConfig.IDEA_CONFIG_ELEMENT);
    private IdeConfig jdeveloperConfig = new IdeConfig(IdeConfig.JDEVELOPER_CONFIG_ELEMENT);
    
    /**
     * Iterated in HelpTopic declaration order, as EnumMap values always are, so the written flags
     * keep a stable order.
     */
    private EnumMap messageFlags = new EnumMap(HelpTopic.class);
    private DirectoryPresets directoryPresets = new DirectoryPresets();
    private FilterSets filterManager = new FilterSets();
    private List exportFormats = new ArrayList();
    /**
     * Saved through its key, the code string, such as "1" for HTML.
     */
    private ExportFormatClass lastExportFormat = ExportFormatClass.FORMAT_CLASS_HTML;
    private List filterTemplates = new ArrayList();
    private List triggerSets = new ArrayList();
    private List customProbeSets = new ArrayList();
    /**
     * FeatureSet entries matched by name in findRecordingProfile, unlike the other collections,
     * which are matched by id.
     */
    private List recordingProfiles = new ArrayList();
    
    private boolean rememberWindowSizes = true;
    private String defaultFilterTemplateId = "";
    private String defaultProfilingSettingsTemplateId = "";
    private String defaultTriggerSetId = "";
    private String defaultCustomProbeSetId = "";

    /**
     * Saved as its Labeled key, for example "directory" for this default.
     */
    private SaveMode heapDumpAnalysisType = SaveMode.DIRECTORY;
    private AgentSettings agentSettings = new AgentSettings();
    private HeapWalkerSettings remoteSettings = new HeapWalkerSettings();

    /**
     * Every HelpTopic gets a MessageSetting up front. After this, getMessageFlag never returns null
     * for a valid topic, and reading only updates the flags already present.
     */
    public GeneralSettings()
    {
        for (int i = 0; i < HelpTopic.values().length; i++)
        {
            HelpTopic helpTopic = HelpTopic.values()[i];
            messageFlags.put(helpTopic, new MessageSetting(helpTopic));
        }
    }

    public boolean isSetupHasRun()
    {
        return setupHasRun;
    }

    public void setSetupHasRun(boolean setupHasRun)
    {
        this.setupHasRun = setupHasRun;
    }

    public boolean isShowQuickstart()
    {
        return showQuickstart;
    }

    public void setShowQuickstart(boolean showQuickstart)
    {
        this.showQuickstart = showQuickstart;
    }

    public String getExternalSourceViewerCommand()
    {
        return externalSourceViewerCommand;
    }

    public void setExternalSourceViewerCommand(String externalSourceViewerCommand)
    {
        this.externalSourceViewerCommand = externalSourceViewerCommand;
    }

    public ExportFormatClass getLastExportFormat()
    {
        return lastExportFormat;
    }

    public void setLastExportFormat(ExportFormatClass lastExportFormat)
    {
        this.lastExportFormat = lastExportFormat;
    }

    /**
     * Linear search by id that returns the first JreInstall whose id equals jvmId, or null when
     * none does; with duplicate ids the earlier entry wins.
     */
    public JreInstall findJvmConfiguration(String jvmId)
    {
        for (int i = 0; i < jvmConfigurations.size(); i++)
        {
            JreInstall sessionSettings = (JreInstall) jvmConfigurations.get(i);
            if (sessionSettings.getId().equals(jvmId))
            {
                return sessionSettings;
            }
        }
        return null;
    }

    public List getJvmConfigurations()
    {
        return jvmConfigurations;
    }

    /**
     * Keeps the given list itself rather than a copy, so a later readFrom clears and refills the
     * caller's list in place.
     */
    public void setJvmConfigurations(List jvmConfigs)
    {
        this.jvmConfigurations = jvmConfigs;
    }

    public String getDefaultJvmId()
    {
        return defaultJvmId;
    }

    public void setDefaultJvmId(String defaultJvmId)
    {
        this.defaultJvmId = defaultJvmId;
    }

    public int getLookAndFeel()
    {
        return lookAndFeel;
    }

    public void setLookAndFeel(int lookAndFeel)
    {
        this.lookAndFeel = lookAndFeel;
    }

    public IconSize getIconMode()
    {
        return iconMode;
    }

    public void setIconMode(IconSize iconMode)
    {
        this.iconMode = iconMode;
    }

    public JavaEditorSettings getStartupSettings()
    {
        return startupSettings;
    }

    public IdeConfig getNetbeansConfig()
    {
        return netbeansConfig;
    }

    public IdeConfig getEclipseConfig()
    {
        return eclipseConfig;
    }

    public IdeConfig getIdeaConfig()
    {
        return ideaConfig;
    }

    public IdeConfig getJdeveloperConfig()
    {
        return jdeveloperConfig;
    }

    /**
     * Returns the setting that the constructor created for the topic; EnumMap returns null for a
     * null topic.
     */
    public MessageSetting getMessageFlag(HelpTopic topic)
    {
        return (MessageSetting) messageFlags.get(topic);
    }
    
    public EnumMap getMessageFlags()
    {
        return messageFlags;
    }

    /**
     * The filter sets of older configs (id to package list), which session filter selections refer
     * to by id; read only.
     */
    public FilterSets getFilterManager()
    {
        return filterManager;
    }
    
    public boolean isRememberWindowSizes()
    {
        return rememberWindowSizes;
    }

    public void setRememberWindowSizes(boolean rememberWindowSizes)
    {
        this.rememberWindowSizes = rememberWindowSizes;
    }

    public SaveMode getHeapDumpAnalysisType()
    {
        return heapDumpAnalysisType;
    }

    public void setHeapDumpAnalysisType(SaveMode heapDumpAnalysisType)
    {
        this.heapDumpAnalysisType = heapDumpAnalysisType;
    }

    public DirectoryPresets getDirectoryPresets()
    {
        return directoryPresets;
    }

    public List getExportFormats()
    {
        return exportFormats;
    }

    /**
     * Matches by exact, case-sensitive name and returns the first hit. On a miss it appends a new
     * empty format, so looking up an unknown name grows the list: with formats csv and html,
     * asking for xml leaves three entries, and the new one is written out on the next writeTo.
     */
    public ExportFormat findOrCreateExportFormat(String name)
    {
        for (int i = 0; i < exportFormats.size(); i++)
        {
            ExportFormat exportFormat = (ExportFormat) exportFormats.get(i);
            if (exportFormat.getName().equals(name))
            {
                return exportFormat;
            }
        }

        ExportFormat exportFormat = new ExportFormat();
        exportFormat.setName(name);
        exportFormats.add(exportFormat);
        return exportFormat;
    }

    /**
     * Returns the template found by EntryNames.findById in filterTemplates, cast to FilterSet.
     */
    public FilterSet findFilterTemplate(String id)
    {
        return (FilterSet) EntryNames.findById(id, filterTemplates);
    }

    public List getFilterTemplates()
    {
        return filterTemplates;
    }

    /**
     * As with setJvmConfigurations, the list is kept by reference and is cleared and refilled by
     * readFilterTemplates.
     */
    public void setFilterTemplates(List filterTemplates)
    {
        this.filterTemplates = filterTemplates;
    }

    /**
     * Delegates the id lookup to EntryNames.findById and casts whatever it returns to TriggerSet,
     * so the list must hold only TriggerSet entries.
     */
    public TriggerSet findTriggerSet(String id)
    {
        return (TriggerSet) EntryNames.findById(id, triggerSets);
    }

    public List getTriggerSets()
    {
        return triggerSets;
    }

    public void setTriggerSets(List triggerSets)
    {
        this.triggerSets = triggerSets;
    }

    /**
     * Same lookup as findTriggerSet, over customProbeSets and cast to ProbeProvider.
     */
    public ProbeProvider findCustomProbeSet(String id)
    {
        return (ProbeProvider) EntryNames.findById(id, customProbeSets);
    }

    public List getCustomProbeSets()
    {
        return customProbeSets;
    }

    public void setCustomProbeSets(List customProbeSets)
    {
        this.customProbeSets = customProbeSets;
    }

    public List getRecordingProfiles()
    {
        return recordingProfiles;
    }

    /**
     * Each entry must be a FeatureSet, since writeRecordingProfiles and findRecordingProfile cast
     * every element to that type.
     */
    public void setRecordingProfiles(List recordingProfiles)
    {
        this.recordingProfiles = recordingProfiles;
    }

    public String getDefaultFilterTemplateId()
    {
        return defaultFilterTemplateId;
    }

    public void setDefaultFilterTemplateId(String defaultFilterTemplateId)
    {
        this.defaultFilterTemplateId = defaultFilterTemplateId;
    }

    public String getDefaultProfilingSettingsTemplateId()
    {
        return defaultProfilingSettingsTemplateId;
    }

    public void setDefaultProfilingSettingsTemplateId(String defaultProfilingSettingsTemplateId)
    {
        this.defaultProfilingSettingsTemplateId = defaultProfilingSettingsTemplateId;
    }

    public String getDefaultTriggerSetId()
    {
        return defaultTriggerSetId;
    }

    public void setDefaultTriggerSetId(String defaultTriggerSetId)
    {
        this.defaultTriggerSetId = defaultTriggerSetId;
    }

    public String getDefaultCustomProbeSetId()
    {
        return defaultCustomProbeSetId;
    }

    public void setDefaultCustomProbeSetId(String defaultCustomProbeSetId)
    {
        this.defaultCustomProbeSetId = defaultCustomProbeSetId;
    }

    public AgentSettings getAgentSettings()
    {
        return agentSettings;
    }

    public HeapWalkerSettings getRemoteSettings()
    {
        return remoteSettings;
    }

    @Override
    public void writeTo(Element element)
    {
        // readFrom looks up the same constant names, so renaming one here breaks round-tripping of
        // that value.
        Element e = new Element(GENERAL_SETTINGS_ELEMENT);
        // Writes the literal true rather than the field, so any saved configuration reads back
        // with setup marked as run.
        writeAttribute(e, SETUP_HAS_RUN_ATTRIBUTE, true);
        writeAttribute(e, SHOW_QUICKSTART_ATTRIBUTE, showQuickstart);
        // Stored as the raw int, for example 3 for large scale.
        writeAttribute(e, LOOK_AND_FEEL_ATTRIBUTE, lookAndFeel);
        writeAttribute(e, ICON_MODE_ATTRIBUTE, iconMode.getKey());
        writeAttribute(e, EXTERNAL_SOURCE_VIEWER_COMMAND_ATTRIBUTE, externalSourceViewerCommand);
        writeAttribute(e, LAST_EXPORT_FORMAT_CLASS_ATTRIBUTE, lastExportFormat.getKey());
        writeAttribute(e, REMEMBER_WINDOW_SIZES_ATTRIBUTE, rememberWindowSizes);
        writeAttribute(e, DEFAULT_FILTER_TEMPLATE_ID_ATTRIBUTE, defaultFilterTemplateId);
        writeAttribute(e, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_ATTRIBUTE, defaultProfilingSettingsTemplateId);
        writeAttribute(e, DEFAULT_TRIGGER_SET_ID_ATTRIBUTE, defaultTriggerSetId);
        writeAttribute(e, DEFAULT_CUSTOM_PROBE_SET_ID_ATTRIBUTE, defaultCustomProbeSetId);
        // The cast does nothing at runtime but selects the Labeled overload of writeAttribute at
        // compile time.
        writeAttribute(e, HEAP_DUMP_ANALYSIS_TYPE_ATTRIBUTE, (Labeled) heapDumpAnalysisType);
        writeJvmConfigurations(e);
        // e is attached here, before the remaining sections are added to it; JDOM content is live,
        // so children added afterwards still end up in the saved tree.
        element.addContent(e);
        startupSettings.writeTo(e);
        writeIntegrations(e);
        // Each reader in readFrom looks up its child by name, so the order in which sections are
        // written here does not matter for reading.
        writeMessageFlags(e);
        writeDirectoryPresets(e);
        writeExportFormats(e);
        writeFilterTemplates(e);
        writeTriggerSets(e);
        writeCustomProbeSets(e);
        writeRecordingProfiles(e);
    }

    @Override
    public void readFrom(Element element)
    {
        // The filter sets sit beside the general settings element, so they are read even when
        // that element is missing.
        filterManager.loadFilterSets(element);
        // Without a generalSettings child, every remaining field keeps its current value,
        // including the lists, which are only cleared further down.
        Element e = element.getChild(GENERAL_SETTINGS_ELEMENT);
        if (e == null)
        {
            return;
        }

        // Each attribute read passes the current field value as the fallback, so an attribute
        // absent from the file leaves that field as it was.
        setupHasRun = readBoolean(e, SETUP_HAS_RUN_ATTRIBUTE, setupHasRun);
        showQuickstart = readBoolean(e, SHOW_QUICKSTART_ATTRIBUTE, showQuickstart);
        lookAndFeel = readInt(e, LOOK_AND_FEEL_ATTRIBUTE, lookAndFeel);
        // readEnum takes and returns a plain Enum, so the current value is widened on the way in
        // and cast back to IconSize on the way out.
        iconMode = (IconSize) readEnum(e, ICON_MODE_ATTRIBUTE, (Enum) iconMode);
        externalSourceViewerCommand = readString(e, EXTERNAL_SOURCE_VIEWER_COMMAND_ATTRIBUTE, externalSourceViewerCommand);
        lastExportFormat = (ExportFormatClass) readEnum(e, LAST_EXPORT_FORMAT_CLASS_ATTRIBUTE, (Enum) lastExportFormat);
        rememberWindowSizes = readBoolean(e, REMEMBER_WINDOW_SIZES_ATTRIBUTE, rememberWindowSizes);
        defaultFilterTemplateId = readString(e, DEFAULT_FILTER_TEMPLATE_ID_ATTRIBUTE, defaultFilterTemplateId);
        defaultProfilingSettingsTemplateId = readString(e, DEFAULT_PROFILING_SETTINGS_TEMPLATE_ID_ATTRIBUTE, defaultProfilingSettingsTemplateId);
        defaultTriggerSetId = readString(e, DEFAULT_TRIGGER_SET_ID_ATTRIBUTE, defaultTriggerSetId);
        defaultCustomProbeSetId = readString(e, DEFAULT_CUSTOM_PROBE_SET_ID_ATTRIBUTE, defaultCustomProbeSetId);
        heapDumpAnalysisType = (SaveMode) readEnum(e, HEAP_DUMP_ANALYSIS_TYPE_ATTRIBUTE, (Enum) heapDumpAnalysisType);
        // Each list reader below clears its list before looking for its child element, so a
        // missing section empties that list. readIntegrations, readMessageFlags and
        // readDirectoryPresets instead keep their current values when their section is absent.
        readJvmConfigurations(e);
        startupSettings.readFrom(e);
        readIntegrations(e);
        readMessageFlags(e);
        readDirectoryPresets(e);
        readExportFormats(e);
        readFilterTemplates(e);
        readTriggerSets(e);
        readCustomProbeSets(e);
        readRecordingProfiles(e);
        writeAgentAndRemote(e);
    }

    private void writeAgentAndRemote(Element element)
    {
        agentSettings.writeSettings(element);
        remoteSettings.writeTo(element);
    }

    /**
     * Writes the default id as an attribute on the jvmConfigurations container, then one
     * jvmConfiguration child per entry in list order, each filled by JreInstall.writeSettings.
     */
    private void writeJvmConfigurations(Element element)
    {
        Element e = new Element(JVM_CONFIGURATIONS_ELEMENT);
        writeAttribute(e, DEFAULT_ID_ATTRIBUTE, defaultJvmId);
        for (Iterator it = jvmConfigurations.iterator(); it.hasNext(); )
        {
            JreInstall sessionSettings = (JreInstall) it.next();
            Element subElement = new Element(JVM_CONFIGURATION_ELEMENT);
            sessionSettings.writeSettings(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }
    
    /**
     * IdeConfig.writeTo always adds a child, so the integrations element gets exactly four
     * children in this fixed order.
     */
    private void writeIntegrations(Element element)
    {
        Element e = new Element(INTEGRATIONS_ELEMENT);
        netbeansConfig.writeTo(e);
        eclipseConfig.writeTo(e);
        ideaConfig.writeTo(e);
        jdeveloperConfig.writeTo(e);
        element.addContent(e);
    }
    
    /**
     * Every MessageSetting writes directly into the one messageFlags element; no wrapper element
     * per topic is created here.
     */
    private void writeMessageFlags(Element element)
    {
        Element e = new Element(MESSAGE_FLAGS_ELEMENT);
        for (Iterator it = messageFlags.values().iterator(); it.hasNext(); )
        {
            MessageSetting messageFlag = (MessageSetting) it.next();
            messageFlag.writeTo(e);
        }
        
        element.addContent(e);
    }
    
    /**
     * DirectoryPresets writes attributes onto the element it receives, so the wrapper created here
     * is where those paths end up.
     */
    private void writeDirectoryPresets(Element element)
    {
        Element e = new Element(DIRECTORY_PRESETS_ELEMENT);
        directoryPresets.writeTo(e);
        element.addContent(e);
    }

    /**
     * One exportFormat child per entry in list order; readExportFormats rebuilds the list in that
     * same order.
     */
    private void writeExportFormats(Element element)
    {
        Element e = new Element(EXPORT_FORMATS_ELEMENT);
        for (Iterator it = exportFormats.iterator(); it.hasNext(); )
        {
            ExportFormat exportFormat = (ExportFormat) it.next();
            Element subElement = new Element(EXPORT_FORMAT_ELEMENT);
            exportFormat.writeTo(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }

    /**
     * filterTemplate.writeTo fills a fresh filterTemplate child; the same pattern repeats below
     * for trigger sets, probe sets and recording profiles.
     */
    private void writeFilterTemplates(Element element)
    {
        Element e = new Element(FILTER_TEMPLATES_ELEMENT);
        for (Iterator it = filterTemplates.iterator(); it.hasNext(); )
        {
            FilterSet filterTemplate = (FilterSet) it.next();
            Element subElement = new Element(FILTER_TEMPLATE_ELEMENT);
            filterTemplate.writeTo(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }

    private void writeTriggerSets(Element element)
    {
        Element e = new Element(TRIGGER_SETS_ELEMENT);
        for (Iterator it = triggerSets.iterator(); it.hasNext(); )
        {
            TriggerSet triggerSet = (TriggerSet) it.next();
            Element subElement = new Element(TRIGGER_SET_ELEMENT);
            triggerSet.writeTo(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }

    private void writeCustomProbeSets(Element element)
    {
        Element e = new Element(CUSTOM_PROBE_SETS_ELEMENT);
        for (Iterator it = customProbeSets.iterator(); it.hasNext(); )
        {
            ProbeProvider probeSet = (ProbeProvider) it.next();
            Element subElement = new Element(CUSTOM_PROBE_SET_ELEMENT);
            probeSet.writeTo(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }

    private void writeRecordingProfiles(Element element)
    {
        Element e = new Element(RECORDING_PROFILES_ELEMENT);
        for (Iterator it = recordingProfiles.iterator(); it.hasNext(); )
        {
            FeatureSet featureSet = (FeatureSet) it.next();
            Element subElement = new Element(RECORDING_PROFILE_ELEMENT);
            featureSet.writeTo(subElement);
            e.addContent(subElement);
        }
        element.addContent(e);
    }
    
    /**
     * The list is cleared before the null check, so a generalSettings element with no
     * jvmConfigurations child leaves the list empty while defaultJvmId keeps its old value.
     */
    private void readJvmConfigurations(Element element)
    {
        jvmConfigurations.clear();
        
        Element e = element.getChild(JVM_CONFIGURATIONS_ELEMENT);
        if (e == null)
        {
            return;
        }
        
        for (Iterator it = e.getChildren(JVM_CONFIGURATION_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            JreInstall sessionSettings = new JreInstall();
            sessionSettings.readSettings(subElement);
            jvmConfigurations.add(sessionSettings);
        }
        
        // Read after the entries and taken as stored, without checking that any entry has this id.
        defaultJvmId = readString(e, DEFAULT_ID_ATTRIBUTE, defaultJvmId);
    }
    
    /**
     * Each IdeConfig looks up its own named child inside integrations and returns early if that
     * child is missing.
     */
    private void readIntegrations(Element element)
    {
        Element e = element.getChild(INTEGRATIONS_ELEMENT);
        if (e == null)
        {
            return;
        }

        netbeansConfig.readFrom(e);
        eclipseConfig.readFrom(e);
        ideaConfig.readFrom(e);
        jdeveloperConfig.readFrom(e);
    }
    
    private void readMessageFlags(Element element)
    {
        Element e = element.getChild(MESSAGE_FLAGS_ELEMENT);
        if (e == null)
        {
            return;
        }
        
        // Only topics already in the map are visited, so the loop touches exactly one setting per
        // HelpTopic, whatever the file holds.
        for (Iterator it = messageFlags.values().iterator(); it.hasNext(); )
        {
            MessageSetting messageFlag = (MessageSetting) it.next();
            messageFlag.readFrom(e);
        }
    }

    /**
     * Unlike the list readers, a missing directoryPresets child keeps the existing paths, and the
     * same DirectoryPresets object is updated in place.
     */
    private void readDirectoryPresets(Element element)
    {
        Element e = element.getChild(DIRECTORY_PRESETS_ELEMENT);
        if (e == null)
        {
            return;
        }
        directoryPresets.readFrom(e);
    }

    private void readExportFormats(Element element)
    {
        // Rebuilt from scratch: entries created earlier by findOrCreateExportFormat are dropped,
        // and each stored exportFormat child becomes a new ExportFormat in file order.
        exportFormats.clear();
        Element e = element.getChild(EXPORT_FORMATS_ELEMENT);
        if (e == null)
        {
            return;
        }
        for (Iterator it = e.getChildren(EXPORT_FORMAT_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            ExportFormat exportFormat = new ExportFormat();
            exportFormat.readFrom(subElement);
            exportFormats.add(exportFormat);
        }
    }

    private void readFilterTemplates(Element element)
    {
        filterTemplates.clear();
        Element e = element.getChild(FILTER_TEMPLATES_ELEMENT);
        if (e == null)
        {
            return;
        }
        for (Iterator it = e.getChildren(FILTER_TEMPLATE_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            // A fresh FilterSet is made for each child, so no state is shared with the templates
            // that existed before the read.
            FilterSet filterTemplate = new FilterSet();
            filterTemplate.readFrom(subElement);
            filterTemplates.add(filterTemplate);
        }
    }

    private void readTriggerSets(Element element)
    {
        triggerSets.clear();
        Element e = element.getChild(TRIGGER_SETS_ELEMENT);
        if (e == null)
        {
            return;
        }
        for (Iterator it = e.getChildren(TRIGGER_SET_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            TriggerSet triggerSet = new TriggerSet();
            triggerSet.readFrom(subElement);
            triggerSets.add(triggerSet);
        }
    }

    /**
     * New ProbeProvider objects replace the old ones, so references returned by findCustomProbeSet
     * before a read no longer belong to the list.
     */
    private void readCustomProbeSets(Element element)
    {
        customProbeSets.clear();
        Element e = element.getChild(CUSTOM_PROBE_SETS_ELEMENT);
        if (e == null)
        {
            return;
        }
        for (Iterator it = e.getChildren(CUSTOM_PROBE_SET_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            ProbeProvider probeSet = new ProbeProvider();
            probeSet.readFrom(subElement);
            customProbeSets.add(probeSet);
        }
    }

    private void readRecordingProfiles(Element element)
    {
        recordingProfiles.clear();
        Element e = element.getChild(RECORDING_PROFILES_ELEMENT);
        if (e == null)
        {
            return;
        }
        for (Iterator it = e.getChildren(RECORDING_PROFILE_ELEMENT).iterator(); it.hasNext(); )
        {
            Element subElement = (Element) it.next();
            FeatureSet featureSet = new FeatureSet();
            featureSet.readFrom(subElement);
            recordingProfiles.add(featureSet);
        }
    }

    public FeatureSet findRecordingProfile(String name)
    {
        // An empty name short-circuits to null before the search. A null name throws
        // NullPointerException here, so callers must pass a string.
        if (name.isEmpty())
        {
            return null;
        }
        
        // The first exact-name match wins; with two profiles both named cpu, the earlier one in
        // list order is returned.
        for (int i = 0; i < recordingProfiles.size(); i++)
        {
            FeatureSet recordingProfile = (FeatureSet) recordingProfiles.get(i);
            if (recordingProfile.getName().equals(name))
            {
                return recordingProfile;
            }
        }
        
        return null;
    }
}
