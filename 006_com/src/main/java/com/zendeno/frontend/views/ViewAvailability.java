/*
 * Decides whether a view can show data for a given frame, and what to offer in its place. Each
 * view configures an instance through its flags, and each check returns false when its flag does
 * not call for it. isAvailable needs an active session and no failing check.
 * getUnavailableMessage, getIcon and getView each take the first failing condition in their own
 * order to produce a text, an icon and a toolbar action. The actions come from CpuView,
 * LiveMemoryView or a per-frame cache of RecordingToggleAction subclasses built by reflection.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.actions.SessionSettingsAction;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.Session;
import com.zendeno.a.option.SessionType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class ViewAvailability extends IconResources {
    private static final Icon detachedIcon = FrontendUtil.loadImage("detached_16.png");

    // actions created on demand are cached per frame and action class
    private static java.util.WeakHashMap viewCache = new java.util.WeakHashMap();
    
    /**
     * When one of these *Required flags is set, the view needs the matching session setting. For
     * example, callRecordingRequired with CPU profiling disabled makes isAvailable false.
     */
    private boolean callRecordingRequired;
    private boolean dynamicInstrRequired;
    private boolean cpuDataRequired;
    private boolean allocationRequired;
    private boolean contentionEnabled;
    private boolean contentionRequired;
    /**
     * The two *ChecksDisabled flags turn restrictions off: snapshotChecksDisabled skips the
     * snapshot, HPROF and PHD checks, and perfinoChecksDisabled skips the perfino check.
     */
    private boolean snapshotChecksDisabled;
    private boolean perfinoChecksDisabled;
    /**
     * When set, a session whose connection type is LOCAL_ATTACH makes the view unavailable.
     */
    private boolean attachModeRestricted;

    public boolean getCallRecordingRequired() {
        return callRecordingRequired;
    }

    public boolean getDynamicInstrRequired() {
        return dynamicInstrRequired;
    }

    public boolean getCpuDataRequired() {
        return cpuDataRequired;
    }

    public boolean getAllocationRequired() {
        return allocationRequired;
    }

    public boolean getContentionEnabled() {
        return contentionEnabled;
    }

    public boolean getContentionRequired() {
        return contentionRequired;
    }

    public boolean getSnapshotChecksDisabled() {
        return snapshotChecksDisabled;
    }

    public boolean getPerfinoChecksDisabled() {
        return perfinoChecksDisabled;
    }

    public void setCallRecordingRequired(boolean value) {
        callRecordingRequired = value;
    }

    public void setDynamicInstrRequired(boolean value) {
        dynamicInstrRequired = value;
    }

    public void setCpuDataRequired(boolean value) {
        cpuDataRequired = value;
    }

    public void setAllocationRequired(boolean value) {
        allocationRequired = value;
    }

    public void setContentionEnabled(boolean value) {
        contentionEnabled = value;
    }

    public void setContentionRequired(boolean value) {
        contentionRequired = value;
    }

    public void setAttachModeRestricted(boolean value) {
        attachModeRestricted = value;
    }

    public void setSnapshotChecksDisabled(boolean value) {
        snapshotChecksDisabled = value;
    }

    public void setPerfinoChecksDisabled(boolean value) {
        perfinoChecksDisabled = value;
    }

    // inherited variants delegate to the FrontendFrame variants
    @Override
    public boolean isApplicable(BaseFrame frame) {
        // The cast requires a FrontendFrame; any other BaseFrame type throws ClassCastException.
        return isAvailable((FrontendFrame)frame);
    }
    @Override
    public String formatValue(BaseFrame frame, String s) {
        return getUnavailableMessage((FrontendFrame)frame, s);
    }
    @Override
    public Icon getIcon(BaseFrame frame) {
        return getIcon((FrontendFrame)frame);
    }
    @Override
    public ToolbarAction getRenderer(BaseFrame frame) {
        return getView((FrontendFrame)frame);
    }

    /**
     * For example, with the CPU view's availability, an active session with CPU profiling disabled
     * fails at isCallRecordingMissing. With no active session, the first term fails, even though
     * the later checks return false.
     */
    public boolean isAvailable(FrontendFrame frame) {
        return 
            frame.getActiveSession() != null &&
            !isPerfinoRestricted(frame) &&
            !isSnapshotRestricted(frame) && 
            !isCallRecordingMissing(frame) && 
            !isDynamicInstrMissing(frame) && 
            !isCpuDataMissing(frame) &&
            !isAllocationMissing(frame) &&
            !isContentionMissing(frame) &&
            !isAttachRestricted(frame);
    }

    /**
     * Conditions are tested in this order and the first match wins; for example, a session missing
     * both contention views and call recording gets the contention text. viewDescription fills the
     * "This ... is not available" texts, and the last text applies whenever no earlier condition
     * matches.
     */
    public String getUnavailableMessage(FrontendFrame frame, String viewDescription) {
        if (isPerfinoRestricted(frame)) {
            return "This " + viewDescription + " is not available when viewing perfino snapshots";
        } else if (isHprofRestricted(frame)) {
            return "This " + viewDescription + " is not available when viewing HPROF snapshots";
        } else if (isPhdRestricted(frame)) {
            return "This " + viewDescription + " is not available when viewing PHD snapshots";
        } else if (isContentionMissing(frame)) {
            return "Please enable the monitor contentions views to view data";
        } else if (isAttachRestricted(frame)) {
            return "This " + viewDescription + " is not available in attach mode";
        } else if (isCallRecordingMissing(frame)) {
            return "Please enable method call recording to view data";
        } else if (isDynamicInstrMissing(frame)) {
            return "Please switch the method call recording type to dynamic instrumentation to view data";
        } else if (isCpuDataMissing(frame)) {
            return "Please record CPU data to view data";
        } else if (isAllocationMissing(frame)) {
            return "Please record allocations to view data";
        } else {
            return "Please open a profiling session to view data";
        }
    }

    /**
     * Restrictions give the inherited notAvailableIcon, missing session settings give the session
     * settings icon, and missing allocations give null. Every other case, including missing CPU
     * data and a fully available view, gets the detached icon.
     */
    public Icon getIcon(FrontendFrame frame) {
        if (isPerfinoRestricted(frame) || isSnapshotRestricted(frame) || isAttachRestricted(frame)) {
            return notAvailableIcon;
        } else if (isCallRecordingMissing(frame) || isDynamicInstrMissing(frame) || isContentionMissing(frame)) {
            return SessionSettingsAction.smallIcon;
        } else if (isAllocationMissing(frame)) {
            return null;
        } else {
            return detachedIcon;
        }
    }
    
    /**
     * Returns the action that can clear the first failing condition, or null under a snapshot or
     * perfino restriction or when no listed condition matches. For missing CPU data or
     * allocations, it returns the toolbar of the CpuView or the table of the LiveMemoryView found
     * in the session view.
     */
    public ToolbarAction getView(FrontendFrame frame) {
        if (isSnapshotRestricted(frame) || isPerfinoRestricted(frame)) {
            return null;
        } else if (isContentionMissing(frame)) {
            return getOrCreateView(frame, EnableContentionViewsAction.class);
        } else if (isCallRecordingMissing(frame)) {
            return getOrCreateView(frame, EnableCallRecordingAction.class);
        } else if (isDynamicInstrMissing(frame)) {
            return getOrCreateView(frame, DynamicInstrumentationAction.class);
        } else if (isCpuDataMissing(frame)) {
            CpuView view = (CpuView) frame.getSessionView().findSection(CpuView.class);
            return view.getToolbar();
        } else if (isAllocationMissing(frame)) {
            LiveMemoryView view = (LiveMemoryView) frame.getSessionView().findSection(LiveMemoryView.class);
            return view.getTable();
        } else {
            return null;
        }
    }
    
    /**
     * Builds the action through its public constructor that takes a FrontendFrame, once per frame
     * and class; later calls return the cached instance. Any reflection failure is rethrown
     * wrapped in a RuntimeException.
     */
    private ToolbarAction getOrCreateView(FrontendFrame frame, Class viewClass) {
        Map map = (Map) viewCache.get(frame);
        if (map == null) {
            map = new HashMap();
            viewCache.put(frame, map);
        }
        
        ToolbarAction view = (ToolbarAction) map.get(viewClass);
        if (view == null) {
            try {
                Constructor ctor = viewClass.getConstructor(new Class[] { FrontendFrame.class });
                view = (ToolbarAction) ctor.newInstance(new Object[] { frame });
                map.put(viewClass, view);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        
        return view;
    }

    /** Shallow copy. */
    @Override
    public IconResources copy() {
        // Returns null instead of throwing when clone reports CloneNotSupportedException.
        try {
            return (ViewAvailability) clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    private boolean isCallRecordingMissing(FrontendFrame frame) {
        if (!callRecordingRequired) {
            return false;
        }

        Session session = frame.getActiveSession();
        if (session != null) {
            return session.isDisableCpuProfiling();
        } else {
            return false;
        }
    }
    
    private boolean isDynamicInstrMissing(FrontendFrame frame) {
        if (!dynamicInstrRequired) {
            return false;
        }
        
        Session session = frame.getActiveSession();
        if (session != null) {
            return session.getInstrumentationType() != RecordingType.DYNAMIC_INSTRUMENTATION;
        } else {
            return false;
        }
    }
    
    /**
     * CPU data counts as present when CPU recording starts with the session or while the CPU toolbar is recording.
     */
    private boolean isCpuDataMissing(FrontendFrame frame) {
        if (!cpuDataRequired) {
            return false;
        }
        
        Session session = frame.getActiveSession();
        if (session != null) {
            // The CpuView section must be present in the session view, because its toolbar is read
            // without a null check.
            CpuView view = (CpuView) frame.getSessionView().findSection(CpuView.class);
            return !session.isCpuRecording() && !view.getToolbar().isRecording();
        } else {
            return false;
        }
    }
    
    private boolean isAllocationMissing(FrontendFrame frame) {
        if (!allocationRequired) {
            return false;
        }
        
        LiveMemoryView liveMemoryView = (LiveMemoryView) frame.getSessionView().findSection(LiveMemoryView.class);
        ProfilingSessionController sessionControl = frame.getSessionControl();
        
        // When getDefaultAction() is true, the case RecordingToggleAction treats as a snapshot,
        // allocations count as missing only if the live memory view has no recorded classes.
        // Otherwise either the session flag or the table's recording state must show allocation
        // recording.
        if (sessionControl.getDefaultAction()) {
            return liveMemoryView.getRecordedClasses().size() == 0;
        } else {
            Session session = frame.getActiveSession();
            if (session != null) {
                return !session.isAllocRecording() && !liveMemoryView.getTable().isRecording();
            } else {
                return false;
            }
        }
    }
    
    private boolean isContentionMissing(FrontendFrame frame) {
        if (!contentionRequired) {
            return false;
        }
        
        Session session = frame.getActiveSession();
        if (session != null) {
            return session.isDisableMonitorContentions();
        } else {
            return false;
        }
    }
    
    private boolean isAttachRestricted(FrontendFrame frame) {
        if (!attachModeRestricted) {
            return false;
        }
        
        Session session = frame.getActiveSession();
        if (session != null) {
            return session.getConnectionType() == SessionType.LOCAL_ATTACH;
        } else {
            return false;
        }
    }
    
    private boolean isSnapshotRestricted(FrontendFrame frame) {
        if (snapshotChecksDisabled) {
            return false;
        }
        
        ProfilingSessionController sessionControl = frame.getSessionControl();
        // Restricted when the controller is running and isEmpty reports true.
        // snapshotChecksDisabled turns off this check and the HPROF and PHD checks below.
        return sessionControl.isRunning() && sessionControl.isEmpty();
    }
    
    private boolean isHprofRestricted(FrontendFrame frame) {
        if (snapshotChecksDisabled) {
            return false;
        }
        
        ProfilingSessionController sessionControl = frame.getSessionControl();
        // HPROF and PHD snapshots are told apart by the FileFormat that sessionControl.dispose()
        // returns, and only while the controller is running.
        return sessionControl.isRunning() && 
            (sessionControl.dispose() == FileFormat.HPROF);
    }

    private boolean isPerfinoRestricted(FrontendFrame frame) {
        if (perfinoChecksDisabled) {
            return false;
        }

        ProfilingSessionController sessionControl = frame.getSessionControl();
        // Restricted when the controller is running and its reset() call returns true.
        return sessionControl.isRunning() && sessionControl.reset();
    }

    private boolean isPhdRestricted(FrontendFrame frame) {
        if (snapshotChecksDisabled) {
            return false;
        }
        
        ProfilingSessionController sessionControl = frame.getSessionControl();
        return sessionControl.isRunning() && 
            (sessionControl.dispose() == FileFormat.PHD);
    }
}
