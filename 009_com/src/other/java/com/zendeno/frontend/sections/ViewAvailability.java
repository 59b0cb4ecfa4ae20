/*
 * Decides whether a view may be used in the current MainFrame session and, when it may not,
 * supplies the label, tooltip, icon and action panel shown in its place. Each requirement is a
 * private is...Disabled check gated by a field. The method-call, instrumentation, CPU, allocation,
 * monitor and attach checks apply only once their flag is set. The live, offline and heap dump
 * checks apply until their flag is set. The probe check applies when a probe key is set. accepts
 * combines the checks with AND, while the message, icon and panel methods test them in their own
 * orders and return the first match. Remedy buttons that change the session configuration are
 * created once per frame and cached in a static weak map.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.MessageOption;
import com.zendeno.core.source.SnapshotFormat;
import com.zendeno.core.source.events.CallTreeEvent;
import com.zendeno.core.source.modes.RecordingMode;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.data.ProbeData;
import com.zendeno.frontend.stacktrace.ReportView;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.dialogs.Messages2;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.sections.probe.util.ProbeKeyResolver;
import com.zendeno.frontend.sections.probes.views.ProbeView;
import com.zendeno.model.SessionConfig;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

public class ViewAvailability extends ViewDataProvider {
    /**
     * Fallback returned by getDisabledIcon when no earlier case matches.
     */
    private static final Icon detachedIcon = Resources.loadIcon("detached_16.png");
    /**
     * Shared by all instances and keyed weakly by frame; the cached actions reach their frame only
     * through a WeakReference, so the values do not themselves keep the key reachable.
     */
    private static WeakHashMap<MainFrame, Map<Class, ButtonSpec>> viewCache = new WeakHashMap<>();
    /**
     * While false, isMethodCallsDisabled returns false without looking at the session; the
     * instrumentation, CPU, allocation, monitor and attach flags gate their checks the same way.
     */
    private boolean methodCallsFlag;
    private boolean instrumentationFlag;
    private boolean cpuFlag;
    private boolean allocationsFlag;
    private boolean sectionFlag;
    private boolean monitorsFlag;
    /**
     * Inverted gate: while false, connected snapshot sessions and connected HPROF or PHD sessions
     * block the view; setting it true lifts all three checks.
     */
    private boolean offlineFlag;
    /**
     * While false, a connected snapshot with telemetry blocks the view.
     */
    private boolean heapDumpFlag;
    private boolean attachFlag;
    /**
     * Defaults to true, so the live-only restriction is off unless a caller sets this to false.
     */
    private boolean liveFlag = true;
    /**
     * When non-null, the view also depends on this probe; see isProbeDisabled.
     */
    private DetailRequest probeKey;
    private MainFrame session;

    public boolean getMethodCallsFlag() {
        return this.methodCallsFlag;
    }

    public boolean getInstrumentationFlag() {
        return this.instrumentationFlag;
    }

    public boolean getCpuFlag() {
        return this.cpuFlag;
    }

    public boolean getAllocationsFlag() {
        return this.allocationsFlag;
    }

    public boolean getSectionFlag() {
        return this.sectionFlag;
    }

    public boolean getMonitorsFlag() {
        return this.monitorsFlag;
    }

    public boolean getOfflineFlag() {
        return this.offlineFlag;
    }

    public boolean getLiveFlag() {
        return this.liveFlag;
    }

    public void setMethodCallsFlag(boolean b) {
        this.methodCallsFlag = b;
    }

    public void setInstrumentationFlag(boolean b) {
        this.instrumentationFlag = b;
    }

    public void setCpuFlag(boolean b) {
        this.cpuFlag = b;
    }

    public void setAllocationsFlag(boolean b) {
        this.allocationsFlag = b;
    }

    public void setSectionFlag(boolean b) {
        this.sectionFlag = b;
    }

    public void setMonitorsFlag(boolean b) {
        this.monitorsFlag = b;
    }

    public void setAttachFlag(boolean b) {
        this.attachFlag = b;
    }

    public void setOfflineFlag(boolean b) {
        this.offlineFlag = b;
    }

    public void setLiveFlag(boolean b) {
        this.liveFlag = b;
    }

    public boolean getHeapDumpFlag() {
        return this.heapDumpFlag;
    }

    public void setHeapDumpFlag(boolean b) {
        this.heapDumpFlag = b;
    }

    public void setProbeKey(DetailRequest key) {
        this.probeKey = key;
    }

    public DetailRequest getProbeKey() {
        return probeKey;
    }

    @Override
    public boolean accepts(ReportView v) {
        // Requires the view's frame to be a MainFrame; any other frame type throws
        // ClassCastException.
        MainFrame session = (MainFrame) v.getFrame();
        // The null-config test comes first and && short-circuits, so isProbeDisabled, which reads
        // the config without a null check, only runs once a config is present. Example: with
        // default flags on a connected session where isSnapshotType is true, isOfflineDisabled is
        // true and the view is rejected; an instance with offlineFlag set passes that step.
        return session.getSessionConfig() != null
                && !session.isConnectionClosed()
                && !isLiveDisabled(session)
                && !isHeapDumpDisabled(session)
                && !isOfflineDisabled(session)
                && !isMethodCallsDisabled(session)
                && !isInstrumentationDisabled(session)
                && !isCpuDisabled(session)
                && !isAllocationsDisabled(session)
                && !isMonitorsDisabled(session)
                && !isAttachDisabled(session)
                && !isBlockedByCondition(v)
                && !isProbeDisabled(session);
    }

    public String getDisabledMessage(MainFrame session, ViewScope scope) {
        // The first match wins, so a session that is both live-disabled and monitor-disabled gets
        // the live message. The scope is passed as its ordinal: 0 for SECTION, 1 for VIEW. The
        // offline, heap dump and ViewContract checks used by accepts are not tested here, so a
        // view rejected only by them falls through to the snapshot or start-session branches.
        if (session.isConnectionClosed()) {
            return Messages.get("view.disabled.connection.closed.label");
        } else if (isLiveDisabled(session)) {
            return Messages.get("view.disabled.only.live.label", scope.ordinal());
        } else if (isHprofDisabled(session)) {
            return Messages.get("view.disabled.hprof.label", scope.ordinal());
        } else if (isPhdDisabled(session)) {
            return Messages.get("view.disabled.phd.label", scope.ordinal());
        } else if (isMonitorsDisabled(session)) {
            return Messages.get("view.disabled.monitors.label");
        } else if (isAttachDisabled(session)) {
            return Messages.get("view.disabled.attach.label", scope.ordinal());
        } else if (isMethodCallsDisabled(session)) {
            return Messages.get("view.disabled.method.calls.label");
        } else if (isInstrumentationDisabled(session)) {
            return Messages.get("view.disabled.instrumentation.label");
        } else if (isCpuDisabled(session)) {
            return Messages.get("view.disabled.cpu.data.label");
        } else if (isAllocationsDisabled(session)) {
            return Messages.get("view.disabled.allocations.label");
        } else if (isProbeDisabled(session)) {
            // probeKey is non-null here, because isProbeDisabled returns false when it is null.
            return Messages.get("view.disabled.probe.label", probeKey.toString());
        } else if (session.getController().isOpeningSnapshot() && session.getController().isConnected()) {
            CallTreeEvent.Mode mode = session.getController().getCallTreeMode();
            if (mode != null && mode.isEnabled() && mode.getInfo() != null) {
                return mode.getInfo().getTitle();
            } else {
                return Messages.get("view.disabled.no.data.label");
            }
        } else {
            return Messages.get("view.disabled.start.session.label");
        }
    }

    public String getSnapshotHint(MainFrame session) {
        if (session.getController().isOpeningSnapshot()) {
            CallTreeEvent.Mode mode = session.getController().getCallTreeMode();
            if (mode != null && mode.isEnabled() && mode.getInfo() != null) {
                return mode.getInfo().getDescription();
            }
        }
        // super bypasses this class's getTooltip override, which delegates back to this method, so
        // the call does not loop.
        return super.getTooltip(session);
    }

    public Icon getDisabledIcon(MainFrame session) {
        // The checks run in groups, so the earlier group decides the icon when several apply. For
        // example, monitors and allocations both disabled gives DISABLED_ICON, not null. A
        // disabled allocations check on its own yields no icon at all.
        if (isLiveDisabled(session) || isHeapDumpDisabled(session) || isOfflineDisabled(session) || isAttachDisabled(session)) {
            return NOT_AVAILABLE_ICON;
        }
        if (isMethodCallsDisabled(session) || isInstrumentationDisabled(session) || isMonitorsDisabled(session)) {
            return Messages2.DISABLED_ICON;
        }
        if (isAllocationsDisabled(session)) {
            return null;
        }
        if (session.getController().isOpeningSnapshot() && session.getController().isConnected()) {
            return NOT_AVAILABLE_ICON;
        }
        return detachedIcon;
    }

    public ButtonSpec getDisabledPanel(MainFrame session) {
        // Sessions blocked by live, offline or heap dump restrictions get no panel. Config-change
        // remedies come from the per-frame cache, while the CPU, allocation and probe panels
        // belong to views the frame already owns and are fetched on each call.
        if (isLiveDisabled(session) || isOfflineDisabled(session) || isHeapDumpDisabled(session)) {
            return null;
        }
        if (isMonitorsDisabled(session)) {
            return getCachedView(session, EnableMonitorsAction.class);
        }
        if (isMethodCallsDisabled(session)) {
            return getCachedView(session, EnableMethodCallsAction.class);
        }
        if (isInstrumentationDisabled(session)) {
            return getCachedView(session, SwitchToInstrumentationAction.class);
        }
        if (isCpuDisabled(session)) {
            return session.getViewManager().getView(CpuView.class).getRecordingPanel();
        }
        if (isAllocationsDisabled(session)) {
            return session.getViewManager().getView(AllocationView.class).getDetailPanel();
        }
        if (isProbeDisabled(session)) {
            String id = ProbeKeyResolver.keyOf(probeKey);
            return session.getProbeRegistry().getProbeView(id);
        }
        return null;
    }

    // one instance of each action class per session, created reflectively on first use
    private ButtonSpec getCachedView(MainFrame session, Class<? extends ButtonSpec> clazz) {
        ButtonSpec view;
        Map<Class, ButtonSpec> map = viewCache.computeIfAbsent(session, s -> new HashMap<>());
        view = map.get(clazz);
        if (view == null) {
            try {
                // Needs a public constructor taking MainFrame. Any reflective failure is rethrown
                // unchecked and nothing is cached, so the next call tries again.
                view = clazz.getConstructor(MainFrame.class).newInstance(session);
                map.put(clazz, view);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return view;
    }

    @Override
    public ViewDataProvider<MainFrame> copy() {
        // Returns null instead of throwing when cloning is refused.
        try {
            return (ViewAvailability) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    private boolean isMethodCallsDisabled(MainFrame session) {
        if (!methodCallsFlag) {
            return false;
        }

        SessionConfig config = session.getSessionConfig();
        if (config != null) {
            // Reports disabled when the config says method calls are enabled;
            // EnableMethodCallsAction sets that value to false, which clears this check.
            return config.isMethodCallsEnabled();
        } else {
            return false;
        }
    }

    private boolean isInstrumentationDisabled(MainFrame session) {
        if (!instrumentationFlag) {
            return false;
        }
        SessionConfig config = session.getSessionConfig();
        if (config != null) {
            // Any recording mode other than INSTRUMENTATION counts as disabled;
            // SwitchToInstrumentationAction sets the mode that clears it.
            return config.getRecordingMode() != RecordingMode.INSTRUMENTATION;
        } else {
            return false;
        }
    }

    private boolean isCpuDisabled(MainFrame session) {
        if (!cpuFlag) {
            return false;
        }

        SessionConfig config = session.getSessionConfig();
        if (config != null) {
            CpuView view = session.getViewManager().getView(CpuView.class);
            // Both conditions must hold: CPU recording off in the config and the CpuView recording
            // panel inactive. Example: config off but panel active gives false, so the view stays
            // usable. CpuView must be registered with the view manager.
            return !config.isCpuEnabled() && !view.getRecordingPanel().isActive();
        } else {
            return false;
        }
    }

    private boolean isAllocationsDisabled(MainFrame session) {
        if (!allocationsFlag) {
            return false;
        }

        AllocationView allocationsView = session.getViewManager().getView(AllocationView.class);
        // For a snapshot being opened, only the recorded data counts: no allocation records means
        // disabled, whatever the config says.
        if (session.getController().isOpeningSnapshot()) {
            return allocationsView.getRecords().isEmpty();
        } else {
            SessionConfig config = session.getSessionConfig();
            if (config != null) {
                return !config.isAllocationsEnabled() && !allocationsView.getDetailPanel().isActive();
            } else {
                return false;
            }
        }
    }

    private boolean isMonitorsDisabled(MainFrame session) {
        if (!monitorsFlag) {
            return false;
        }

        SessionConfig config = session.getSessionConfig();
        if (config != null) {
            // Same shape as the method-call check: disabled when the config reports monitoring
            // enabled, which EnableMonitorsAction sets to false.
            return config.isMonitoringEnabled();
        } else {
            return false;
        }
    }

    private boolean isAttachDisabled(MainFrame session) {
        if (!attachFlag) {
            return false;
        }

        // A local attach session blocks the view whenever attachFlag is set.
        return session.getController().isLocalAttach();
    }

    private boolean isOfflineDisabled(MainFrame session) {
        if (offlineFlag) {
            return false;
        }

        // The HPROF and PHD checks below share this offlineFlag gate but test the session type
        // instead. Only this check is part of accepts, while getDisabledMessage tests only those
        // two.
        return session.getController().isConnected() && session.getController().isSnapshotType();
    }

    private boolean isHprofDisabled(MainFrame session) {
        if (offlineFlag) {
            return false;
        }

        return session.getController().isConnected() && session.getController().getSessionType() == SnapshotFormat.HPROF;
    }

    private boolean isLiveDisabled(MainFrame session) {
        if (liveFlag) {
            return false;
        }

        // Blocks only while the session is connected and opening a snapshot; a disconnected
        // session never trips this check.
        return session.getController().isConnected() && session.getController().isOpeningSnapshot();
    }

    private boolean isHeapDumpDisabled(MainFrame session) {
        if (heapDumpFlag) {
            return false;
        }

        return session.getController().isConnected() && session.getController().isSnapshotWithTelemetry();
    }

    private boolean isPhdDisabled(MainFrame session) {
        if (offlineFlag) {
            return false;
        }

        return session.getController().isConnected() && session.getController().getSessionType() == SnapshotFormat.PHD;
    }

    private boolean isProbeDisabled(MainFrame session) {
        if (probeKey == null) {
            return false;
        }
        // Requires a non-null session config once a probe key is set. Reports disabled only when
        // the probe is off in the config and its probe view is not empty.
        SessionConfig config = session.getSessionConfig();
        String id = ProbeKeyResolver.keyOf(probeKey);
        ProbeView view = session.getProbeRegistry().getProbeView(id);
        return !config.isProbeEnabled(id) && !view.isEmpty();
    }

    private boolean isBlockedByCondition(ReportView<MainFrame> v) {
        // Only views that implement ViewContract are consulted, and only while a call-tree mode
        // exists and is enabled; every other case allows the view.
        if (v instanceof ViewContract) {
            CallTreeEvent.Mode mode = v.getFrame().getController().getCallTreeMode();
            if (mode != null && mode.isEnabled()) {
                return ((ViewContract) v).isBlocked(mode);
            }
        }
        return false;
    }

    @Override
    public String getTooltip(ProbeData f1) {
        // This override and the three below cast the ProbeData argument to MainFrame and delegate,
        // so they accept only MainFrame instances.
        return getSnapshotHint((MainFrame) f1);
    }

    @Override
    public ButtonSpec createPanel(ProbeData f1) {
        return getDisabledPanel((MainFrame) f1);
    }

    @Override
    public Icon getIcon(ProbeData f1) {
        return getDisabledIcon((MainFrame) f1);
    }

    @Override
    public String getLabel(ProbeData f1, ViewScope e1) {
        return getDisabledMessage((MainFrame) f1, e1);
    }

    /**
     * getDisabledMessage passes the ordinal of these constants, so reordering them changes the
     * message argument.
     */
    public enum ViewScope {
        SECTION, VIEW
    }

    private static class EnableMethodCallsAction extends ConfigChangeAction {

        public EnableMethodCallsAction(MainFrame session) {
            super(session);
        }

        @Override
        protected void applyConfigChange(SessionConfig configuration) {
            // Clearing this value is what makes isMethodCallsDisabled return false.
            configuration.setMethodCallsEnabled(false);
        }

        @Override
        protected String getConfirmMessage() {
            return Messages.get("enable.method.call.recording.message");
        }
    }

    private static class SwitchToInstrumentationAction extends ConfigChangeAction {

        public SwitchToInstrumentationAction(MainFrame session) {
            super(session);
        }

        @Override
        protected void applyConfigChange(SessionConfig configuration) {
            configuration.setRecordingMode(RecordingMode.INSTRUMENTATION);
        }

        @Override
        protected String getConfirmMessage() {
            return Messages.get("switch.to.instrumentation.message");
        }
    }

    private static class EnableMonitorsAction extends ConfigChangeAction {

        public EnableMonitorsAction(MainFrame session) {
            super(session);
        }

        @Override
        protected void applyConfigChange(SessionConfig configuration) {
            // Clearing this value is what makes isMonitorsDisabled return false.
            configuration.setMonitorsEnabled(false);
        }

        @Override
        protected String getConfirmMessage() {
            return Messages.get("enable.monitor.recording.message");
        }
    }

    /**
     * Base for the cached remedy buttons. The frame is held weakly, so a cache entry's value does
     * not keep its frame reachable.
     */
    private static abstract class ConfigChangeAction extends ButtonSpec {
        private WeakReference<MainFrame> modelRef;

        public ConfigChangeAction(MainFrame session) {
            modelRef = new WeakReference<>(session);
        }

        protected abstract void applyConfigChange(SessionConfig configuration);

        protected abstract String getConfirmMessage();

        @Override
        public void actionPerformed(ActionEvent e) {
            // If the frame has already been collected, the click does nothing.
            MainFrame session = modelRef.get();
            if (session != null) {
                // Snapshot configurations cannot be changed here, so the user gets an explanation
                // and no change is made.
                if (session.getController().isOpeningSnapshot()) {
                    Resources.showMessage(session.getWindow(), Messages.get("snapshot.configuration.immutable.alert"),
                            Messages.getOrDefault("snapshot.configuration.immutable.message", "" +
                                    "You are viewing a snapshot. Please change the session settings\n" +
                                    "of the session that is used to generate this snapshot."), 2);
                    return;
                }
                // The change is applied and the frame refreshed only after the user confirms;
                // declining leaves the configuration untouched.
                if (Resources.confirm(session.getWindow(), Messages.get("confirm.configuration.change.alert"),
                        getConfirmMessage(), MessageOption.YES, MessageOption.NO, 3).isConfirmed()) {
                    applyConfigChange(session.getSessionConf());
                    session.refreshAfterConfigChange(session.getWindow(), true);
                }
            }
        }
    }
}
