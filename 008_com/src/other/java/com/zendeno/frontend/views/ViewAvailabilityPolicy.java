/*
 * Decides whether a view of the main window can show data and, if not, what message, icon and
 * toolbar action to offer. Each requirement flag turns one check on; a check returns false when
 * its flag is off or, for most, when there is no display session. isAvailable needs a display
 * session and every check false, while the message, icon and action methods test the checks in
 * their own orders. Fixes that change session settings are offered through confirm-first actions,
 * built by reflection and cached per window.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.model.FilterSettings;
import com.zendeno.launch.SessionKind;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class ViewAvailabilityPolicy extends TableRowSource<MainWindow> {
    //~ Static fields/initializers
    // *********************************************************************************

    private static final Icon DETACHED_ICON = GuiHelper.loadIcon("detached_16.png");

    /**
     * Static and keyed weakly, so one action per action class is kept for each window and a
     * window's map can be dropped once nothing else holds the window.
     */
    private static WeakHashMap<MainWindow, Map<Class, ToolbarAction>> instanceCache =
        new WeakHashMap<MainWindow, Map<Class, ToolbarAction>>();

    //~ Member variables
    // **************************************************************************************

    private boolean methodCallsRequired;
    /**
     * Every flag starts false, so a fresh policy imposes no requirement and only the
     * display-session and HPROF checks can block it.
     */
    private boolean dynamicInstrumentationRequired;
    private boolean cpuRecordingRequired;
    private boolean allocationRecordingRequired;
    private boolean heapViewRequired;
    private boolean contentionViewsRequired;
    private boolean forceAvailable;
    private boolean localAttachOnly;

    //~ Methods
    // **********************************************************************************************

    public boolean getMethodCallsRequired() {
        return methodCallsRequired;
    }

    public boolean getDynamicInstrumentationRequired() {
        return dynamicInstrumentationRequired;
    }

    public boolean getCpuRecordingRequired() {
        return cpuRecordingRequired;
    }

    public boolean getAllocationRecordingRequired() {
        return allocationRecordingRequired;
    }

    public boolean getHeapViewRequired() {
        return heapViewRequired;
    }

    public boolean getContentionViewsRequired() {
        return contentionViewsRequired;
    }

    public void setMethodCallsRequired(boolean methodCallsRequired) {
        this.methodCallsRequired = methodCallsRequired;
    }

    public void setDynamicInstrumentationRequired(boolean dynamicInstrumentationRequired) {
        this.dynamicInstrumentationRequired = dynamicInstrumentationRequired;
    }

    public void setCpuRecordingRequired(boolean recordingRequired) {
        this.cpuRecordingRequired = recordingRequired;
    }

    public void setAllocationRecordingRequired(boolean allocationRecordingRequired) {
        this.allocationRecordingRequired = allocationRecordingRequired;
    }

    public void setHeapViewRequired(boolean heapViewRequired) {
        this.heapViewRequired = heapViewRequired;
    }

    public void setContentionViewsRequired(boolean contentionViewsRequired) {
        this.contentionViewsRequired = contentionViewsRequired;
    }

    public void setLocalAttachOnly(boolean localAttachOnly) {
        this.localAttachOnly = localAttachOnly;
    }

    public boolean getForceAvailable() {
        return forceAvailable;
    }

    public void setForceAvailable(boolean forceAvailable) {
        this.forceAvailable = forceAvailable;
    }

    @Override
    public boolean isAvailable(MainWindow viewer) {
        // The checks run left to right and stop at the first failure; with no display session the
        // result is false without calling the others.
        return viewer.getDisplaySession() != null
            && !isHprofSnapshot(viewer)
            && !isMethodCallMissing(viewer)
            && !isDynamicInstrumentationMissing(viewer)
            && !isCpuDataMissing(viewer)
            && !isAllocationDataMissing(viewer)
            && !isContentionDataMissing(viewer)
            && !isLocalAttach(viewer);
    }

    @Override
    public String getUnavailableMessage(MainWindow viewer) {
        // Priority here is HPROF, contention, local attach, method calls, dynamic instrumentation,
        // CPU, allocations. The last message is also what a missing display session gets, because
        // every session-based check returns false without one.
        if (isHprofSnapshot(viewer)) {
            return "This section is not available when viewing HPROF snapshots";
        } else if (isContentionDataMissing(viewer)) {
            return "Please enable the monitor contentions views to view data";
        } else if (isLocalAttach(viewer)) {
            return "This view is not available in attach mode";
        } else if (isMethodCallMissing(viewer)) {
            return "Please enable method call recording to view data";
        } else if (isDynamicInstrumentationMissing(viewer)) {
            return "Please switch the method call recording type to dynamic instrumentation to view data";
        } else if (isCpuDataMissing(viewer)) {
            return "Please record CPU data to view data";
        } else if (isAllocationDataMissing(viewer)) {
            return "Please record allocations to view data";
        } else {
            return "Please open a profiling session to view data";
        }
    }

    @Override
    public Icon getUnavailableIcon(MainWindow viewer) {
        // HPROF and local attach get the general unavailable icon, the settings-related cases get
        // the profiling settings icon, allocations get no icon, and CPU data or a missing session
        // fall through to the detached icon.
        if (isHprofSnapshot(viewer) || isLocalAttach(viewer)) {
            return UNAVAILABLE_ICON;
        } else if (isMethodCallMissing(viewer)
            || isDynamicInstrumentationMissing(viewer)
            || isContentionDataMissing(viewer)) {
            return SessionSettingsDialog.PROFILING_ICON_SMALL;
        } else if (isAllocationDataMissing(viewer)) {
            return null;
        } else {
            return DETACHED_ICON;
        }
    }

    @Override
    public ToolbarAction getAction(MainWindow viewer) {
        // A local-attach block has no branch here, so it gets null unless an earlier check
        // matches. The CPU and allocation cases reuse actions the CPU and memory views already own
        // instead of cached ones.
        if (isHprofSnapshot(viewer)) {
            return null;
        } else if (isContentionDataMissing(viewer)) {
            return getCachedAction(viewer, ContentionViewEnabler.class);
        } else if (isMethodCallMissing(viewer)) {
            return getCachedAction(viewer, MethodCallRecordingEnabler.class);
        } else if (isDynamicInstrumentationMissing(viewer)) {
            return getCachedAction(viewer, DynamicInstrumentationEnabler.class);
        } else if (isCpuDataMissing(viewer)) {
            return viewer.getMainPanel2().getView(CpuView.class).getCpuMonitor();
        } else if (isAllocationDataMissing(viewer)) {
            return viewer.getMainPanel2().getView(MemoryView.class).getHeapChart();
        } else {
            return null;
        }
    }

    /**
     * Creates the action on first request through a public constructor taking MainWindow and keeps
     * it, so the same window and class always yield the same instance. Reflection failures, such
     * as a missing constructor, are rethrown as RuntimeException.
     */
    private ToolbarAction getCachedAction(
        MainWindow viewer,
        Class<? extends ToolbarAction> actionClass) {
        Map<Class, ToolbarAction> classActionBaseMap = instanceCache.get(viewer);
        if (classActionBaseMap == null) {
            classActionBaseMap = new HashMap<Class, ToolbarAction>();
            instanceCache.put(viewer, classActionBaseMap);
        }

        ToolbarAction instance = classActionBaseMap.get(actionClass);
        if (instance == null) {
            try {
                instance = actionClass.getConstructor(MainWindow.class).newInstance(viewer);
                classActionBaseMap.put(actionClass, instance);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    @Override
    public TableRowSource<MainWindow> copy() {
        // Object.clone throws CloneNotSupportedException unless the class implements Cloneable, in
        // which case copy returns null. The flags are primitives, so a copy carries their values.
        try {
            return (ViewAvailabilityPolicy) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }


    /**
     * Missing means the display session reports method call recording disabled.
     */
    private boolean isMethodCallMissing(MainWindow MainWindow) {
        if (!methodCallsRequired) {
            return false;
        }
        FilterSettings settings = MainWindow.getDisplaySession();
        if (settings != null) {
            return settings.isRecordingDisabled();
        } else {
            return false;
        }
    }

    /**
     * Missing when the session's instrumentation type is anything other than dynamic
     * instrumentation.
     */
    private boolean isDynamicInstrumentationMissing(MainWindow MainWindow) {
        if (!dynamicInstrumentationRequired) {
            return false;
        }
        FilterSettings filterSettings = MainWindow.getDisplaySession();
        if (filterSettings != null) {
            return filterSettings.getInstrumentationType()
                != RecordingType.DYNAMIC_INSTRUMENTATION;
        } else {
            return false;
        }
    }

    /**
     * True only when CPU recording is off in the display session and the CPU view's monitor action
     * reports it is not empty; recording off with an empty monitor returns false.
     */
    private boolean isCpuDataMissing(MainWindow MainWindow) {
        if (!cpuRecordingRequired) {
            return false;
        }
        FilterSettings settings = MainWindow.getDisplaySession();
        if (settings != null) {
            CpuView cpuView = MainWindow.getMainPanel2().getView(CpuView.class);
            return !settings.isCpuRecording() && !cpuView.getCpuMonitor().isEmpty();
        } else {
            return false;
        }
    }

    private boolean isAllocationDataMissing(MainWindow MainWindow) {
        if (!allocationRecordingRequired) {
            return false;
        }
        // While a snapshot is loading, the memory view's new ids decide: zero entries means
        // missing, regardless of the display session. Otherwise it follows the CPU rule with
        // allocation recording and the heap chart.
        MemoryView memoryView = MainWindow.getMainPanel2().getView(MemoryView.class);
        if (MainWindow.getSessionController().isLoadingSnapshot()) {
            return memoryView.getNewIds().size() == 0;
        } else {
            FilterSettings settings = MainWindow.getDisplaySession();
            if (settings != null) {
                return !settings.isAllocationRecording()
                    && !memoryView.getHeapChart().isEmpty();
            } else {
                return false;
            }
        }
    }

    private boolean isContentionDataMissing(MainWindow MainWindow) {
        if (!contentionViewsRequired) {
            return false;
        }
        FilterSettings settings = MainWindow.getDisplaySession();
        if (settings != null) {
            return settings.isContentionRecordingDisabled();
        } else {
            return false;
        }
    }

    /**
     * Only when localAttachOnly is set does a local-attach session count as blocked.
     */
    private boolean isLocalAttach(MainWindow MainWindow) {
        if (!localAttachOnly) {
            return false;
        }
        FilterSettings settings = MainWindow.getDisplaySession();
        if (settings != null) {
            return settings.getSessionKind() == SessionKind.LOCAL_ATTACH;
        }
        return false;
    }

    private boolean isHprofSnapshot(MainWindow MainWindow) {
        // forceAvailable switches off only this check, so a forced policy can still be blocked by
        // the other requirements.
        if (forceAvailable) {
            return false;
        }
        SessionController JSessionController = MainWindow.getSessionController();
        return JSessionController.isHprofSnapshotLoading();
    }

    private abstract static class ConfirmedEnableAction extends ToolbarAction {
        /**
         * Held weakly because the cached action sits as a value in the weak-keyed cache; a strong
         * reference back to the window would keep the key reachable and the entry would never be
         * dropped.
         */
        private WeakReference<MainWindow> viewRef;

        public ConfirmedEnableAction(MainWindow JViewer) {
            viewRef = new WeakReference<MainWindow>(JViewer);
        }

        protected abstract void applySetting(FilterSettings settings);

        protected abstract String describeSetting();

        @Override
        public void actionPerformed(ActionEvent e) {
            // After a Yes answer the setting is applied to the window's settings object, persisted
            // under an empty session name, then applied to the running session with
            // applyProfilingSettings; No leaves everything untouched.
            MainWindow viewer = viewRef.get();
            // For example DynamicInstrumentationEnabler produces "Would you like to switch the
            // method call recording type to dynamic instrumentation for this session?".
            String message = "Would you like to " + describeSetting() + " for this session?";
            if (GuiHelper.selectEnum(
                viewer.getParentComponent(),
                message,
                YesNo.YES,
                YesNo.NO,
                JOptionPane.QUESTION_MESSAGE).isYes()) {
                FilterSettings settings = viewer.getSettings2();
                applySetting(settings);
                String sessionName = "";
                settings.persist(sessionName);
                viewer.applyProfilingSettings(viewer.getParentComponent(), true);
            }
        }
    }

    private static class MethodCallRecordingEnabler extends ConfirmedEnableAction {
        public MethodCallRecordingEnabler(MainWindow JViewer) {
            super(JViewer);
        }

        @Override
        protected void applySetting(FilterSettings settings) {
            settings.setRecordingDisabled(true);
        }

        @Override
        protected String describeSetting() {
            return "enable method call recording";
        }
    }

    private static class DynamicInstrumentationEnabler extends ConfirmedEnableAction {
        public DynamicInstrumentationEnabler(MainWindow JViewer) {
            super(JViewer);
        }

        @Override
        protected void applySetting(FilterSettings settings) {
            settings.setInstrumentationType(RecordingType.DYNAMIC_INSTRUMENTATION);
        }

        @Override
        protected String describeSetting() {
            return "switch the method call recording type to dynamic instrumentation";
        }
    }

    private static class ContentionViewEnabler extends ConfirmedEnableAction {
        public ContentionViewEnabler(MainWindow JViewer) {
            super(JViewer);
        }

        @Override
        protected void applySetting(FilterSettings settings) {
            settings.setContentionRecording(false);
        }

        @Override
        protected String describeSetting() {
            return "enable the monitor contention views";
        }
    }
}
