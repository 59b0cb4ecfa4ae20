/*
 * Keeps one RecordToggleAction per recording key, where the key is the action's title. CPU,
 * memory, monitor and existing probe actions are collected at construction; custom probe actions
 * are added later. Commands from an IDE, recording profiles and stopAll all switch actions through
 * setRecording or setActionEnabled, which fire an action only when its state differs. A property
 * listener rebuilds the menus and toolbar whenever an action's recording or enabled state changes.
 * The syncing flag makes syncToServer do nothing during a batch of changes, so it runs once
 * afterwards.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.gui.viewselector.ViewSelector;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.recordingprofile.ProfileNameDialog;
import com.zendeno.frontend.ide2.IdeCommunicator;
import com.zendeno.frontend.view.action.ProbeRecordAction;
import com.zendeno.frontend.viewselector.toolbar.RecordToggleAction;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RecordingType;
import com.zendeno.integrations.commands.SetProbeRecordingCommand;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.integrations.commands.SyncRecordingsCommand;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.RecordingProfile;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class maintains the recording state of recording actions. When a snapshot is open, the active actions
 * reflect which aspects of the application were recorded in the snapshot.
 */
public class RecordingManager
{
    /**
     * Default icon, set as an action's commonIcon only where none is set yet.
     */
    private static final Object recordIcon = IconLoader.loadImage("record_generic_16.png");

    /**
     * Maps each RecordingType to the action key used for it; it is filled once in the static
     * block.
     */
    private static final EnumMap<RecordingType, String> recordingNames = new EnumMap<>(RecordingType.class);

    static
    {
        // recordingKey throws for any type other than CPU and MEMORY, so a new RecordingType
        // without a case here makes class initialization fail.
        for (RecordingType recordingType: RecordingType.values()) {
            recordingNames.put(recordingType, recordingKey(recordingType));
        }
    }

    private static String recordingKey(RecordingType recordingType)
    {
        switch (recordingType) {
            case CPU:
                return "cpu";
            case MEMORY:
                return "alloc";
            default:
                throw new IllegalStateException(recordingType.name());
        }
    }

    private SessionFrame window;
    /**
     * Actions by title, kept in insertion order; a later action with the same title replaces the
     * earlier one.
     */
    private Map<String, RecordToggleAction> actions = Maps.newLinkedHashMap();
    /**
     * Maps a group name to its member titles; setRecording toggles the members along with any
     * action named after the group. Only the ALL_CUSTOM group is filled, by registerCustomProbe.
     */
    private Multimap<String, String> probeGroups = ArrayListMultimap.create();
    /**
     * A change to either property can alter which actions count as active, so the menus and
     * toolbar are rebuilt.
     */
    private PropertyChangeListener recordingListener = propertyChangeEvent -> {
        String propertyName = propertyChangeEvent.getPropertyName();
        if (propertyName.equals("recording") || propertyName.equals("enabled")) {
            refresh();
        }
    };
    /**
     * True while applyRecordings or stopAll are switching actions; syncToServer returns at once
     * while it is set.
     */
    private boolean syncing;


    /**
     * Expects the CPU, memory and monitors views to be in the view selector already. Probe actions
     * are taken from every ProbeManager's current adapters; custom probes added later arrive
     * through registerCustomProbe.
     */
    public RecordingManager(SessionFrame window)
    {
        this.window = window;
        ViewSelector viewSelector = window.getMainPanel().getViewSelector();
        CpuView cpuView = viewSelector.getItem(CpuView.class);
        register(cpuView.getCpuRecordAction());
        register(cpuView.getTreeView());
        register(cpuView.getListView());
        register(cpuView.getGraphView());
        register(viewSelector.getItem(MemoryView.class).getFilterPanel());
        register(viewSelector.getItem(MonitorsView.class).getMonitorsPanel());
        for (ProbeManager probeManager: viewSelector.getAllItems(ProbeManager.class)) {
            for (ProbeRecordAction action: probeManager.getAdapters()) {
                register(action);
            }
        }

        // Re-evaluates the toolbar whenever the event panel's enabled property changes.
        window.getEventPanel().addPropertyChangeListener(propertyChangeEvent -> {
            if (propertyChangeEvent.getPropertyName().equals("enabled")) {
                updateToolbar();
            }
        });
    }

    /**
     * An unknown key counts as not recording.
     */
    public boolean isRecording(String key)
    {
        RecordToggleAction recordToggleAction = actions.get(key);
        return recordToggleAction != null && recordToggleAction.isRecording();
    }

    public void applyRecordingCommand(SetRecordingCommand recordingCommand)
    {
        // Maps the command's type to its action key, for example MEMORY to alloc.
        setRecording(recordingNames.get(recordingCommand.getRecordingType()), recordingCommand.getEnabled());
    }

    public void applyProbeCommand(SetProbeRecordingCommand probeRecordingCommand)
    {
        setRecording(probeRecordingCommand.getProbeName(), probeRecordingCommand.getEnabled());
    }

    /**
     * Example: with cpu and monitors active and a profile naming cpu and alloc, cpu is left as it
     * is, alloc is switched on, and monitors, which remains in actionNames, is switched off. The
     * flag is reset in finally, so a failing toggle cannot leave syncing set; then a single sync
     * is sent.
     */
    public void applyRecordings(RecordingProfile recordingsState)
    {
        syncing = true;

        try {
            Set<String> actionNames = Sets.newHashSet();
            // The active set comes from the snapshot breakdown when one exists, not from live
            // recording flags.
            for (RecordToggleAction action: getActiveActions()) {
                actionNames.add(action.getTitle());
            }

            for (String recordingName: recordingsState.getRecordingNames()) {
                actionNames.remove(recordingName);
                setRecording(recordingName, true);
            }

            for (String actionName: actionNames) {
                setRecording(actionName, false);
            }
        } finally {
            syncing = false;
        }

        syncToServer();
    }

    /**
     * Uses the same batching as applyRecordings: every active action is switched off, then one
     * sync is sent.
     */
    public void stopAll()
    {
        syncing = true;

        try {
            for (RecordToggleAction action: getActiveActions()) {
                setActionEnabled(action, false);
            }
        } finally {
            syncing = false;
        }

        syncToServer();
    }

    public void registerCustomProbe(ProbeRecordAction action)
    {
        register(action);
        probeGroups.put(ProbeType.ALL_CUSTOM.getName(), action.getTitle());
    }

    private void register(RecordToggleAction action)
    {
        if (action.getValue("commonIcon") == null) {
            action.putValue("commonIcon", recordIcon);
        }
        action.addPropertyChangeListener(recordingListener);
        actions.put(action.getTitle(), action);
    }

    private void updateToolbar()
    {
        // The alert panel is enabled only while some action is recording and no snapshot is open.
        window.getAlertPanel().setEnabled(hasEnabledActions() && !window.getController().isSnapshotOpen());
    }

    public void refresh()
    {
        window.createMenus().setActiveActions(getActiveActions());
        updateToolbar();
    }

    /**
     * With a breakdown, the active set mirrors what the snapshot recorded; without one, it is the
     * actions that are currently recording.
     */
    private List<RecordToggleAction> getActiveActions()
    {
        SnapshotData.RecordedState breakdown = window.getController().getBreakdown();
        if (breakdown != null) {
            return getActionsFor(breakdown);
        } else {
            return getEnabledActions();
        }
    }

    private List<RecordToggleAction> getActionsFor(SnapshotData.RecordedState breakdown)
    {
        List<RecordToggleAction> actions = Lists.newArrayList();

        // A breakdown without data yields an empty list. Fixed aspects are looked up by key.
        // Recorded probes are added only when an action with that probe's name is registered.
        if (breakdown.hasData()) {
            if (breakdown.isCpuRecorded()) {
                actions.add(this.actions.get("cpu"));
            }
            if (breakdown.isAllocRecorded()) {
                actions.add(this.actions.get("alloc"));
            }
            if (breakdown.isCallTracerRecorded()) {
                actions.add(this.actions.get("callTracer"));
            }
            if (breakdown.isMethodStatisticsRecorded()) {
                actions.add(this.actions.get("methodStatistics"));
            }
            if (breakdown.isMonitorsRecorded()) {
                actions.add(this.actions.get("monitors"));
            }
            if (breakdown.isComplexityRecorded()) {
                actions.add(this.actions.get("complexity"));
            }
            for (String probeName: breakdown.getProbeNames()) {
                if (breakdown.getProbeState(probeName).isRecorded()) {
                    RecordToggleAction action = this.actions.get(probeName);
                    if (action != null) {
                        actions.add(action);
                    }
                }
            }
        }

        return actions;
    }

    private List<RecordToggleAction> getEnabledActions()
    {
        List<RecordToggleAction> retVal = Lists.newArrayList();
        for (RecordToggleAction action: this.actions.values()) {
            if (action.isRecording()) {
                retVal.add(action);
            }
        }
        return retVal;
    }

    private boolean hasEnabledActions()
    {
        for (RecordToggleAction action: this.actions.values()) {
            if (action.isRecording()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param actionName the key of the recording action or probe
     * @param enabled the new state
     */
    private void setRecording(String actionName, boolean enabled)
    {
        // Example: passing ALL_CUSTOM's name toggles each registered custom probe action; if no
        // action carries that name itself, the first call does nothing.
        setActionEnabled(actions.get(actionName), enabled);
        for (String actionForGroup: probeGroups.get(actionName)) {
            setActionEnabled(actions.get(actionForGroup), enabled);
        }
    }

    private void setActionEnabled(RecordToggleAction action, boolean enabled)
    {
        // Toggle actions flip their state when performed, so firing only on a mismatch makes
        // repeated calls harmless; a null action is ignored.
        if (action != null && action.isRecording() != enabled) {
            action.actionPerformed(new ActionEvent(window.getFrame().getContentPane(), 0, null));
        }
    }

    /**
     * A null name means the dialog was cancelled. The new profile lists the titles of the active
     * actions and is appended to the list the settings store returned.
     */
    public void importRecordings()
    {
        List<RecordingProfile> profiles = ProfilerConfig.getInstance().getSettingsStore().getRecordingProfiles();
        String recordingProfile = ProfileNameDialog.promptName("", window.getMainPanel(), profiles, null);
        if (recordingProfile != null) {
            RecordingProfile newProfile = new RecordingProfile();
            newProfile.setName(recordingProfile);
            List<String> entryRecordingNames = newProfile.getRecordingNames();
            for (RecordToggleAction action: getActiveActions()) {
                entryRecordingNames.add(action.getTitle());
            }
            profiles.add(newProfile);
            window.getEventPanel().refreshProfiles();
        }
    }

    /**
     * Runs only outside a batch and only when both an IDE communicator and a profiling command
     * exist. CPU and memory are reported as RecordingTypes through their keys. Probes are reported
     * by name, taken from the controller's probe map, and only where that probe's action is
     * recording.
     */
    public void syncToServer()
    {
        if (syncing) return;

        IdeCommunicator ideCommunicator = window.getIdeCommunicator();
        AbstractProfilingCommand sessionCommand = window.getProfilingCommand();
        if (ideCommunicator != null && sessionCommand != null) {
            Set<RecordingType> recordingTypes = new HashSet<>();
            for (Map.Entry<RecordingType, String> nameEntry: recordingNames.entrySet()) {
                if (isRecording(nameEntry.getValue())) {
                    recordingTypes.add(nameEntry.getKey());
                }
            }
            Set<String> probeNames = new HashSet<>();
            for (ProbeDefinition probe: window.getController().getProbeMap().values()) {
                String probeName = probe.getProbeName();
                if (isRecording(probeName)) {
                    probeNames.add(probeName);
                }
            }

            ideCommunicator.send(new SyncRecordingsCommand(sessionCommand.getSessionId(), recordingTypes, probeNames));
        }
    }
}
