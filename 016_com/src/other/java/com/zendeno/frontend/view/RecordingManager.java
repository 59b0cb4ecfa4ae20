/*
 * Keeps a registry of recording actions by key, gathered from view-selector items, and keeps the
 * toolbar and start action in step with their state. Changes from commands or profiles toggle an
 * action through actionPerformed, as a user click would. That toggle reaches
 * RecordingAction.applyRecording, which calls syncRecordings back here. The updating flag makes
 * those per-action syncs return early during batch changes, so one SyncRecordingsCommand goes out
 * at the end. Active recordings come from the profiling config's selection when it exists,
 * otherwise from each action's own recording flag. Probe-group entries let one key switch several
 * probe keys.
 */
package com.zendeno.frontend.view;

import com.welneria.framework.gui.viewselector.ViewSelector;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.core.connection.data.RecordingConfig;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.agent.connection.client.AgentConnection;
import com.zendeno.frontend.dialogs.recording.profile.ProfileNameDialog;
import com.zendeno.frontend.view.common.recording.RecordingAction;
import com.zendeno.frontend.view.probes.custom.ProbeGroup;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.commands.RecordingType;
import com.zendeno.integrations.commands.SetProbeRecordingCommand;
import com.zendeno.integrations.commands.SetRecordingCommand;
import com.zendeno.integrations.commands.SyncRecordingsCommand;
import com.zendeno.session.ProbeCategory;
import com.zendeno.session.SessionHolder;
import com.zendeno.settings.RecordingProfile;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class RecordingManager {
    public static final Icon recordIcon = AppResources.loadIcon("record_generic_16.png");

    /**
     * Built once from every RecordingType constant; typeName throws IllegalStateException for any
     * constant other than CPU and MEMORY, and such a throw would abort static initialization of
     * this class.
     */
    private static final EnumMap<RecordingType, String> typeNames = new EnumMap<>(RecordingType.class);

    static {
        for (RecordingType recordingType : RecordingType.values()) {
            typeNames.put(recordingType, typeName(recordingType));
        }
    }

    /**
     * CPU maps to "cpu" and MEMORY to "alloc", the same keys getRecordingsFor looks up for those
     * selections.
     */
    private static String typeName(RecordingType recordingType) {
        switch (recordingType) {
            case CPU:
                return "cpu";
            case MEMORY:
                return "alloc";
            default:
                throw new IllegalStateException(recordingType.name());
        }
    }

    private MainFrame frontend;
    /**
     * Insertion order is kept, so lookups by class and the enabled list follow registration order;
     * registering a second action with the same key replaces the first.
     */
    private Map<String, RecordingAction> recordings = new LinkedHashMap<>();
    // Keys whose recording state also switches the listed recordings
    private Multimap<String, String> probeGroups = ArrayListMultimap.create();
    /**
     * Shared by every registered action; any change of the recording flag or of enabled rebuilds
     * the toolbar and start-action state.
     */
    private PropertyChangeListener recordingListener = event -> {
        String propertyName = event.getPropertyName();
        if (propertyName.equals(RecordingAction.recordingProperty) || propertyName.equals("enabled")) {
            updateView();
        }
    };
    /**
     * True only inside applyRecordingSet and disableAll; the finally blocks reset it even when a
     * toggle throws, otherwise syncRecordings would stay silenced.
     */
    private boolean updating;

    public RecordingManager(MainFrame frontend) {
        this.frontend = frontend;
        reload();
    }

    /**
     * Both maps are emptied first, so probe-group links added through addProbe are lost until
     * addProbe runs again.
     */
    public void reload() {
        recordings.clear();
        probeGroups.clear();

        ViewSelector selector = frontend.getSessionController().getViewSelector();
        CpuRecordings cpuSetting = selector.getItemOfClass(CpuRecordings.class);
        register(cpuSetting.getCpuAction());
        register(cpuSetting.getAllocAction());
        register(cpuSetting.getMonitorAction());
        register(selector.getItemOfClass(MemoryRecordings.class).getCallAction());
        register(selector.getItemOfClass(CallTracerRecordings.class).getTracerAction());
        for (ProbeRecordings probeRecordings : selector.getItemsOfClass(ProbeRecordings.class)) {
            for (ProbeGroup probeGroup : probeRecordings.getProbes()) {
                register(probeGroup);
            }
        }

        // A change of the menu's enabled state only re-evaluates the start action, not the toolbar
        // contents.
        frontend.getRecordingMenu().addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals("enabled")) {
                updateToolbar();
            }
        });
    }

    public RecordingAction getRecording(String key) {
        return recordings.get(key);
    }

    /**
     * Matches the exact runtime class, so a subclass of clazz does not match; returns the first
     * hit in registration order, or null.
     */
    public RecordingAction getRecordingByClass(Class<? extends RecordingAction> clazz) {
        for (RecordingAction recordingAction : recordings.values()) {
            if (recordingAction.getClass() == clazz) {
                return recordingAction;
            }
        }
        return null;
    }

    public boolean isRecordingEnabled(RecordingType recordingType) {
        return isRecording(typeName(recordingType));
    }

    public boolean isRecording(String key) {
        RecordingAction recordingAction = getRecording(key);
        return recordingAction != null && recordingAction.isRecording();
    }

    /**
     * In a live session the answer comes from the active list, which follows the config selection
     * when one exists, rather than from the action's own flag.
     */
    public boolean isRecordingInUse(String key) {
        if (frontend.getProfilingConfig().isLiveSession()) {
            List<RecordingAction> actions = getActiveRecordings();
            for (RecordingAction recording : actions) {
                if (recording.getKey().equals(key)) {
                    return true;
                }
            }
            return false;
        } else {
            return isRecording(key);
        }
    }

    public boolean hasRecorded(String key) {
        RecordingAction recordingAction = getRecording(key);
        return recordingAction != null && recordingAction.hasStarted();
    }

    public void applyRecordingCommand(SetRecordingCommand command) {
        setRecording(typeNames.get(command.getRecordingType()), command.getEnabled());
    }

    public void applyProbeCommand(SetProbeRecordingCommand command) {
        setRecording(command.getProbeName(), command.getEnabled());
    }

    /**
     * Example: active {cpu, alloc} and profile keys {alloc, monitors}. toRemove starts as {cpu,
     * alloc} and loses alloc. alloc and monitors are set on, with alloc already on and left alone.
     * cpu is then set off.
     */
    public void applyRecordingSet(RecordingProfile recordingProfile) {
        updating = true;
        try {
            Set<String> toRemove = new HashSet<>();
            for (RecordingAction recordingAction : getActiveRecordings()) {
                toRemove.add(recordingAction.getKey());
            }

            for (String key : recordingProfile.getKeys()) {
                toRemove.remove(key);
                setRecording(key, true);
            }

            for (String key : toRemove) {
                setRecording(key, false);
            }
        } finally {
            updating = false;
        }
        // Called only after updating is cleared, since inside the batch it would return early.
        syncRecordings();
    }

    public void disableAll() {
        updating = true;
        try {
            for (RecordingAction recordingAction : getActiveRecordings()) {
                // Each active action is switched off directly, without the probe-group fan-out
                // that setRecording applies.
                setRecordingState(recordingAction, false);
            }
        } finally {
            updating = false;
        }
        syncRecordings();
    }

    public void addProbe(ProbeGroup probeGroup) {
        register(probeGroup);
        // Lists the probe's key under the all-custom category key, so switching that category also
        // switches this probe.
        probeGroups.put(ProbeCategory.ALL_CUSTOM.getKey(), probeGroup.getKey());
    }

    private void register(RecordingAction action) {
        // An icon an action already set is kept; only actions without one get the shared record
        // icon.
        if (action.getValue(RecordingAction.commonIconProperty) == null) {
            action.putValue(RecordingAction.commonIconProperty, recordIcon);
        }
        action.addPropertyChangeListener(recordingListener);
        recordings.put(action.getKey(), action);
    }

    private void updateToolbar() {
        // The start action needs at least one action whose own flag is on, and stays disabled in a
        // live session.
        frontend.getStartAction().setEnabled(anyRecordingActive() && !frontend.getProfilingConfig().isLiveSession());
    }

    public void updateView() {
        frontend.getToolBar().updateToolBar(getActiveRecordings());
        updateToolbar();
    }

    private List<RecordingAction> getActiveRecordings() {
        RecordingConfig.Selection configSelection = frontend.getProfilingConfig().getSelection();
        if (configSelection != null) {
            return getRecordingsFor(configSelection);
        } else {
            return getEnabledRecordings();
        }
    }

    private List<RecordingAction> getRecordingsFor(RecordingConfig.Selection configSelection) {
        List<RecordingAction> recordingActions = new ArrayList<>();

        // An inactive selection yields an empty list even if individual flags are set.
        if (configSelection.isActive()) {
            if (configSelection.isCpu()) {
                recordingActions.add(recordings.get("cpu"));
            }
            if (configSelection.isMemory()) {
                recordingActions.add(recordings.get("alloc"));
            }
            if (configSelection.isCallTracer()) {
                recordingActions.add(recordings.get("callTracer"));
            }
            if (configSelection.isMonitors()) {
                recordingActions.add(recordings.get("monitors"));
            }
            if (configSelection.isComplexity()) {
                recordingActions.add(recordings.get("complexity"));
            }

            // A probe counts only when the selection enables it and a recording with that key is
            // registered.
            for (String key : configSelection.getProbeNames()) {
                if (configSelection.getProbe(key).isEnabled()) {
                    RecordingAction probeRecording = recordings.get(key);
                    if (probeRecording != null) {
                        recordingActions.add(probeRecording);
                    }
                }
            }
        }

        return recordingActions;
    }

    private List<RecordingAction> getEnabledRecordings() {
        List<RecordingAction> enabledRecordings = new ArrayList<>();
        for (RecordingAction recordingAction : recordings.values()) {
            if (recordingAction.isRecording()) {
                enabledRecordings.add(recordingAction);
            }
        }
        return enabledRecordings;
    }

    private boolean anyRecordingActive() {
        for (RecordingAction recordingAction : recordings.values()) {
            if (recordingAction.isRecording()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key's own action is switched first, then every probe key grouped under it; unknown keys
     * are skipped by the null check below.
     */
    private void setRecording(String key, boolean enabled) {
        setRecordingState(recordings.get(key), enabled);
        for (String probeKey : probeGroups.get(key)) {
            setRecordingState(recordings.get(probeKey), enabled);
        }
    }

    private void setRecordingState(RecordingAction recordingAction, boolean enabled) {
        // Acting only on a mismatch makes repeated enable or disable requests no-ops, since
        // actionPerformed always flips the state.
        if (recordingAction != null && recordingAction.isRecording() != enabled) {
            // Toggles the recording as if the action had been invoked by the user
            recordingAction.actionPerformed(new ActionEvent(frontend.getMainWindow().getContentPane(), 0, null));
        }
    }

    /**
     * A null name from the dialog means it was cancelled and nothing is created. Otherwise the
     * keys of the currently active recordings go into a new profile, which is appended to the
     * session's profiles before the menu is refreshed.
     */
    public void importRecordings() {
        List<RecordingProfile> profiles = SessionHolder.current().getSession().getProfiles();
        String name = ProfileNameDialog.showDialog("", frontend.getSessionController(), profiles, null);
        if (name != null) {
            RecordingProfile recordingProfile = new RecordingProfile();
            recordingProfile.setName(name);
            List<String> keys = recordingProfile.getKeys();
            for (RecordingAction recordingAction : getActiveRecordings()) {
                keys.add(recordingAction.getKey());
            }
            profiles.add(recordingProfile);
            frontend.getRecordingMenu().updateProfiles();
        }
    }

    public void syncRecordings() {
        // Individual toggles in a batch land here through applyRecording and are ignored until the
        // batch calls this once at the end.
        if (updating) {
            return;
        }
        AgentConnection agentConnection = frontend.getAgent();
        AbstractProfilingCommand profilingCommand = frontend.getProfilingCommand();
        if (agentConnection != null && profilingCommand != null) {
            Set<RecordingType> types = new HashSet<>();
            // Recording types come from typeNames, and probe names from the agent session's probe
            // list, each kept only if its keyed action is recording; both sets travel with the
            // session id in one command.
            for (Map.Entry<RecordingType, String> entry : typeNames.entrySet()) {
                if (isRecording(entry.getValue())) {
                    types.add(entry.getKey());
                }
            }
            Set<String> probes = new HashSet<>();
            for (ProbeInfo probeInfo : frontend.getAgentSession().getProbes().values()) {
                String key = probeInfo.getName();
                if (isRecording(key)) {
                    probes.add(key);
                }
            }
            agentConnection.sendCommand(new SyncRecordingsCommand(profilingCommand.getSessionId(), types, probes));
        }
    }

}
