/*
 * Decides whether a section may show its content for the current session, and if not, gives the
 * message, icon and toolbar action that explain or fix it. Each instance carries flags that switch
 * checks: the recording flags turn their checks on, while live, offline and detached turn the
 * snapshot, attach/HPROF/PHD and remote checks off when true. accepts, format, getIcon and
 * createAction each walk their own ordered chain of the same private predicates against the
 * frame's displayed configuration and controller. Fix actions are built reflectively, cached per
 * frame in a static weak map, and change the config before restarting the session.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.core.model.SnapshotFormat;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.model.snapshot.RecordingStatus;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.widgets.TitledPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.settings.SessionConfig;
import com.zendeno.launch.SessionType;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

@SuppressWarnings("serial")
public class ViewAvailability extends ViewColumn<SessionFrame> {

    private static final Icon detachedIcon = IconLoader.getIcon("detached_16.png"); // $NON-NLS-1$
    /**
     * Shared by every instance and copy; weak keys let a frame's entry go once nothing else holds
     * that frame.
     */
    private static WeakHashMap<SessionFrame, Map<Class, ToolbarAction>> cache = new WeakHashMap<>();

    /**
     * Each recording flag starts false and turns on its matching check; while a flag is false,
     * that predicate returns false.
     */
    private boolean callRecording;
    private boolean instrumentationRecording;
    private boolean cpuRecording;
    private boolean allocationRecording;
    private boolean liveSampling;
    private boolean monitorContention;
    /**
     * Unlike the recording flags, offline, detached and live disable checks when true: offline the
     * attach, HPROF and PHD checks, detached the remote-session check.
     */
    private boolean offline;
    private boolean detached;
    private boolean localAttach;

    /**
     * Defaults to true, which disables isSnapshot, so snapshots are refused only by instances that
     * call setLive(false).
     */
    private boolean live = true;

    public boolean getCallRecording() {
        return callRecording;
    }

    public boolean getInstrumentationRecording() {
        return instrumentationRecording;
    }

    public boolean getCpuRecording() {
        return cpuRecording;
    }

    public boolean getAllocationRecording() {
        return allocationRecording;
    }

    public boolean getLiveSampling() {
        return liveSampling;
    }

    public boolean getMonitorContention() {
        return monitorContention;
    }

    public void setCallRecording(boolean enabled) {
        this.callRecording = enabled;
    }

    public void setInstrumentationRecording(boolean enabled) {
        this.instrumentationRecording = enabled;
    }

    public void setCpuRecording(boolean enabled) {
        this.cpuRecording = enabled;
    }

    public void setAllocationRecording(boolean enabled) {
        this.allocationRecording = enabled;
    }

    public void setLiveSampling(boolean enabled) {
        this.liveSampling = enabled;
    }

    public void setMonitorContention(boolean enabled) {
        this.monitorContention = enabled;
    }

    public void setLocalAttach(boolean enabled) {
        this.localAttach = enabled;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean getLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean getDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /**
     * Returns false at the first check that applies. Traced for CpuView's config (detached and
     * callRecording set, live left true): the snapshot, remote and other flag-gated checks are
     * off, so the panel is refused only for a missing displayed configuration, a pending reset, an
     * active heap dump, disabled call recording, or a ProfilingDataListener that hides itself.
     */
    @Override
    public boolean accepts(TitledPanel<SessionFrame> panel) {
        SessionFrame mainPanel = panel.getFrame();
        // A missing displayed configuration refuses the panel outright, even though each predicate
        // below treats null as nothing missing.
        if (mainPanel.getDisplayedConf() == null) {
            return false;
        }

        if (mainPanel.isResetPending()) {
            return false;
        }

        if (isSnapshot(mainPanel)) {
            return false;
        }

        if (isRemoteSession(mainPanel)) {
            return false;
        }

        if (isAttachRequired(mainPanel)) {
            return false;
        }

        if (isCallRecordingDisabled(mainPanel)) {
            return false;
        }

        if (isInstrumentationMissing(mainPanel)) {
            return false;
        }

        if (isCpuRecordingMissing(mainPanel)) {
            return false;
        }

        if (isAllocationRecordingMissing(mainPanel)) {
            return false;
        }

        if (isMonitorContentionMissing(mainPanel)) {
            return false;
        }

        if (isLocalAttachMode(mainPanel)) {
            return false;
        }

        if (isHandledByAction(panel)) {
            return false;
        }

        return true;
    }

    /**
     * The first matching condition picks the message, so a pending reset outranks every other
     * case, and missing contention is reported before local attach and call recording. Remote
     * sessions and attach-required states have no message of their own and fall through to the
     * later checks.
     */
    @Override
    public String format(SessionFrame mainPanel, String viewName) {
        if (mainPanel.isResetPending()) {
            return "The connection to the profiled JVM was closed. Please restart the session."; //$NON-NLS-1$
        }
        if (isSnapshot(mainPanel)) {
            return "This " + viewName + " is only available for live profiling sessions";
        }
        if (isHprofSnapshot(mainPanel)) {
            return "This " + viewName + " is not available when viewing HPROF snapshots";
        }
        if (isHprofSnapshot(mainPanel)) {
            return "This " + viewName + " is not available when viewing HPROF snapshots";
        }
        if (isPhdSnapshot(mainPanel)) {
            return "This " + viewName + " is not available when viewing PHD snapshots";
        }
        if (isMonitorContentionMissing(mainPanel)) {
            return "Please enable the monitor contentions views to view data";
        }
        if (isLocalAttachMode(mainPanel)) {
            return "This " + viewName + " is not available in attach mode";
        }
        if (isCallRecordingDisabled(mainPanel)) {
            return "Please enable method call recording to view data";
        }
        if (isInstrumentationMissing(mainPanel)) {
            return "Please switch the method call recording type to instrumentation to view data";
        }
        if (isCpuRecordingMissing(mainPanel)) {
            return "Please record CPU data to view data";
        }
        if (isAllocationRecordingMissing(mainPanel)) {
            return "Please record allocations to view data";
        }
        // Fallback when no restriction matched: the text depends only on whether the controller
        // reports a snapshot.
        return mainPanel.getController().isSnapshot() ? //
                "No data was recorded in the snapshot for this view" //
                : "Please start a profiling session or open a snapshot to view data";
    }

    /**
     * Snapshot, remote, heap dump and local attach states get notAvailableIcon; disabled call
     * recording, a non-instrumentation type and disabled contention get PROFILING_ICON; missing
     * allocation recording yields null. Missing CPU recording is not checked and reaches the final
     * choice between notAvailableIcon for a snapshot and detachedIcon.
     */
    @Override
    public Icon getIcon(SessionFrame mainPanel) {
        if (isSnapshot(mainPanel)) {
            return notAvailableIcon;
        }

        if (isRemoteSession(mainPanel)) {
            return notAvailableIcon;
        }

        if (isAttachRequired(mainPanel)) {
            return notAvailableIcon;
        }

        if (isLocalAttachMode(mainPanel)) {
            return notAvailableIcon;
        }

        if (isCallRecordingDisabled(mainPanel)) {
            return SessionSettingsDialog.PROFILING_ICON;
        }

        if (isInstrumentationMissing(mainPanel)) {
            return SessionSettingsDialog.PROFILING_ICON;
        }

        if (isMonitorContentionMissing(mainPanel)) {
            return SessionSettingsDialog.PROFILING_ICON;
        }

        if (isAllocationRecordingMissing(mainPanel)) {
            return null;
        }

        return mainPanel.getController().isSnapshot() ? //
                notAvailableIcon : detachedIcon;
    }

    /**
     * Returns null when no action applies. Contention is tested before call recording here, so
     * with both missing the contention action is offered; the CPU and allocation cases return
     * objects held by CpuView and MemoryView instead of cached ones.
     */
    @Override
    public ToolbarAction createAction(SessionFrame mainPanel) {
        if (isSnapshot(mainPanel) || isAttachRequired(mainPanel) || isRemoteSession(mainPanel)) {
            return null;
        }
        if (isMonitorContentionMissing(mainPanel)) {
            return getOrCreateAction(mainPanel, EnableContentionAction.class);
        }
        if (isCallRecordingDisabled(mainPanel)) {
            return getOrCreateAction(mainPanel, EnableCallRecordingAction.class);
        }
        if (isInstrumentationMissing(mainPanel)) {
            return getOrCreateAction(mainPanel, SwitchInstrumentationAction.class);
        }
        if (isCpuRecordingMissing(mainPanel)) {
            return mainPanel.getMainPanel().getView(CpuView.class).getCpuRecordingAction();
        }
        if (isAllocationRecordingMissing(mainPanel)) {
            return mainPanel.getMainPanel().getView(MemoryView.class).getFilterPanel();
        }
        return null;
    }

    @Override
    public ViewColumn<SessionFrame> copy() {
        // Object.clone gives a field-by-field copy of the flags; null is returned if cloning is
        // not supported.
        try {
            return (ViewAvailability) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Fetches or creates the frame's map, then builds the action through its public SessionFrame
     * constructor only if none is cached, so repeated calls for one frame and class return the
     * same instance. Reflection failures are rethrown unchecked.
     */
    private ToolbarAction getOrCreateAction(SessionFrame mainPanel, Class<? extends ToolbarAction> actionClass) {
        Map<Class, ToolbarAction> actions = cache.computeIfAbsent(mainPanel, panel -> new HashMap<>());
        ToolbarAction action = actions.get(actionClass);
        if (action == null) {
            try {
                action = actionClass.getConstructor(SessionFrame.class).newInstance(mainPanel);
                actions.put(actionClass, action);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return action;
    }

    /**
     * Each predicate below returns false first when its enabling flag is off, and treats a null
     * displayed configuration as nothing missing.
     */
    private boolean isCallRecordingDisabled(SessionFrame mainPanel) {
        if (!callRecording) {
            return false;
        }

        SessionConfig config = mainPanel.getDisplayedConf();
        return config != null ? (config.isMethodCallRecordingDisabled() != false) : false;
    }

    private boolean isInstrumentationMissing(SessionFrame mainPanel) {
        if (!instrumentationRecording) {
            return false;
        }

        SessionConfig config = mainPanel.getDisplayedConf();
        // Any method call recording type other than DYNAMIC_INSTRUMENTATION counts as missing.
        return config != null
                ? (config.getMethodCallRecordingType() != MethodRecordingType.DYNAMIC_INSTRUMENTATION)
                : false;
    }

    private boolean isCpuRecordingMissing(SessionFrame mainPanel) {
        if (!cpuRecording) {
            return false;
        }

        SessionConfig config = mainPanel.getDisplayedConf();
        // Missing only when CPU recording is neither set to start with the session nor currently
        // running; CpuView must be registered with the main panel for this lookup.
        return (config != null) ? //
                ((config.isRecordCpuOnStart() == false) //
                        && (mainPanel.getMainPanel().getView(CpuView.class).getCpuRecordingAction().isRecording() == false)) //
                : false;
    }

    private boolean isAllocationRecordingMissing(SessionFrame mainPanel) {
        if (!allocationRecording) {
            return false;
        }

        MemoryView memoryPanel = mainPanel.getMainPanel().getView(MemoryView.class);
        // Snapshots are judged by content, missing when the memory view tracks no objects, before
        // any config lookup; live sessions use the record-on-start flag and the filter panel's
        // recording state.
        if (mainPanel.getController().isSnapshot()) {
            return memoryPanel.getTrackedObjects().size() == 0;
        }

        SessionConfig config = mainPanel.getDisplayedConf();
        return (config != null) ? //
                ((config.isRecordAllocationsOnStart() == false) //
                        && (memoryPanel.getFilterPanel().isRecording() == false)) //
                : false;
    }

    private boolean isMonitorContentionMissing(SessionFrame mainPanel) {
        if (!monitorContention) {
            return false;
        }
        SessionConfig config = mainPanel.getDisplayedConf();
        return (config != null) ? config.isMonitorContentionDisabled() : false;
    }

    private boolean isLocalAttachMode(SessionFrame mainPanel) {
        if (!localAttach) {
            return false;
        }

        SessionConfig config = mainPanel.getDisplayedConf();
        return (config != null) ? (config.attachToCurrentSession() == SessionType.LOCAL_ATTACH) : false;
    }

    /**
     * This predicate and isHprofSnapshot, isSnapshot, isRemoteSession and isPhdSnapshot all
     * require an active controller, so an inactive session passes all five.
     */
    private boolean isAttachRequired(SessionFrame mainPanel) {
        if (offline) {
            return false;
        }
        return mainPanel.getController().isActive() && mainPanel.getController().isHeapDump();
    }

    private boolean isHprofSnapshot(SessionFrame mainPanel) {
        if (offline) {
            return false;
        }
        return mainPanel.getController().isActive()
                && (mainPanel.getController().getSnapshotFormat() == SnapshotFormat.HPROF);
    }

    private boolean isSnapshot(SessionFrame mainPanel) {
        if (live) {
            return false;
        }
        return mainPanel.getController().isActive() && mainPanel.getController().isSnapshot();
    }

    private boolean isRemoteSession(SessionFrame mainPanel) {
        if (detached) {
            return false;
        }
        return mainPanel.getController().isActive() && mainPanel.getController().isDetached();
    }

    private boolean isPhdSnapshot(SessionFrame mainPanel) {
        if (offline) {
            return false;
        }
        return mainPanel.getController().isActive()
                && (mainPanel.getController().getSnapshotFormat() == SnapshotFormat.PHD);
    }

    /**
     * A ProfilingDataListener panel decides whether it is hidden, but only once the controller
     * reports a non-null, valid recorded state; other panels are not hidden here.
     */
    private boolean isHandledByAction(TitledPanel<SessionFrame> panel) {
        if (panel instanceof ProfilingDataListener) {
            RecordingStatus.RecordedState state = panel.getFrame().getController().getRecordedState();
            if ((state != null) && state.isValid()) {
                return ((ProfilingDataListener) panel).isHiddenFor(state);
            }
        }

        return false;
    }

    /**
     * Base for the fix actions: subclasses supply the config change and the phrase placed in the
     * confirmation question.
     */
    private static abstract class ConfigChangeAction extends ToolbarAction {
        /**
         * Weak so that an action held as a value in the static cache does not keep its frame, the
         * cache key, reachable.
         */
        private WeakReference<SessionFrame> sessionRef;

        public ConfigChangeAction(SessionFrame session) {
            this.sessionRef = new WeakReference<>(session);
        }

        protected abstract void applyChange(SessionConfig conf);

        protected abstract String getChangeDescription();

        /**
         * Does nothing if the frame has been collected, and for snapshots only shows a message.
         * Otherwise, after a yes answer, the change is applied to the session config, the config
         * signature is cleared and the session restarted; a no answer leaves the config untouched.
         */
        public void actionPerformed(ActionEvent evt) {
            SessionFrame mainPanel = sessionRef.get();
            if (mainPanel == null) {
                return;
            }

            if (mainPanel.getController().isSnapshot()) {
                IconLoader.showMessageDialog(mainPanel.getFrame(),
                        "Snapshot configuration is immutable", //
                        "You are viewing a snapshot. Please change the session settings\n"
                                + "of the session that is used to generate this snapshot.",
                        2);
                return;
            }

            if (IconLoader.showConfirmDialog(mainPanel.getFrame(),
                    "Confirm configuration change",
                    "Would you like to " + getChangeDescription() + " for this session?", YesNo.YES,
                    YesNo.NO, 3).isYes()) {
                SessionConfig conf = mainPanel.getSessionConf();
                applyChange(conf);
                conf.setConfigSignature(""); //$NON-NLS-1$
                mainPanel.restartSession(mainPanel.getFrame(), true);
            }
        }
    }

    /**
     * Offered by createAction when isCallRecordingDisabled holds; clears the disabled flag.
     */
    private static class EnableCallRecordingAction extends ConfigChangeAction {
        public EnableCallRecordingAction(SessionFrame session) {
            super(session);
        }

        @Override
        protected void applyChange(SessionConfig conf) {
            conf.setMethodCallRecordingDisabled(false);
        }

        @Override
        protected String getChangeDescription() {
            return "enable method call recording";
        }
    }

    private static class SwitchInstrumentationAction extends ConfigChangeAction {
        public SwitchInstrumentationAction(SessionFrame session) {
            super(session);
        }

        @Override
        protected void applyChange(SessionConfig conf) {
            conf.setEnumValue(MethodRecordingType.DYNAMIC_INSTRUMENTATION);
        }

        @Override
        protected String getChangeDescription() {
            return "switch the method call recording type to instrumentation";
        }
    }

    /**
     * Offered by createAction ahead of the call recording action whenever contention is disabled.
     */
    private static class EnableContentionAction extends ConfigChangeAction {
        public EnableContentionAction(SessionFrame session) {
            super(session);
        }

        @Override
        protected void applyChange(SessionConfig conf) {
            conf.setMonitorContentionDisabled(false);
        }

        @Override
        protected String getChangeDescription() {
            return "enable the monitor contention views";
        }
    }

}
