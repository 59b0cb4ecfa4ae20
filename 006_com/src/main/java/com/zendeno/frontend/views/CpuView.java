/*
 * Top-level CPU view. It builds a call tree, hot spots, call graph, method statistics and tracer
 * section, a recording control and a CPU toolbar, then passes session lifecycle events on to them.
 * Every StackData response updates the toolbar's recording state and may add methods to a pending
 * list. A final response also refreshes the call tree's data handler. openFilterDialog lets the
 * user move pending methods into the session's ignored-method list and then reapplies the
 * profiling settings. The section fields stay null until createCards runs, and the toolbar stays
 * null until onInit runs.
 */
package com.zendeno.frontend.views;

import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.StackData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.common.calltree.CallTreeOwner;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.calltree3.HotSpotsView;
import com.zendeno.frontend.calltree3.InvocationTreeView;
import com.zendeno.frontend.callgraph.CallGraphView2;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.methodstats.MethodStatisticsView;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.tools.OverheadHotSpotsDialog;
import com.zendeno.frontend.tracer.TracerView;
import com.zendeno.session.Session;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class CpuView extends BaseView implements ResponseListener, CallTreeOwner {
    /**
     * Given to setPanelName in the constructor; getPanelTitle returns viewKey instead.
     */
    public static final String displayName = "CPU views";

    private static final String viewKey = "zendeno.views.cpu";

    private static final Icon cpuIcon = FrontendUtil.loadImage("cpu_16.png");
    private static final Icon cpuLargeIcon = FrontendUtil.loadImage("cpu_32.png");

    private InvocationTreeView callTreeView;
    private HotSpotsView hotSpotView;
    private CallGraphView2 threadView;
    private MethodStatisticsView blockingView;
    private TracerView eventView;
    private RecordingControl recordingControl;
    /**
     * CPU toolbar action, created in onInit. ViewAvailability.getView offers it when a view needs
     * CPU data that is not being recorded.
     */
    private com.zendeno.frontend.cpu.tools.cpu.CpuView toolbar;
    
    /**
     * Methods taken from stack data for the filter dialog, with no duplicates and none that the
     * session already ignores. handleStackEvent and openFilterDialog change it only while holding
     * its lock, and CountUpdater reads its size.
     */
    final List pendingItems = new ArrayList();
    
    /**
     * Created on the first openFilterDialog call that gets past the early checks, and reused
     * afterwards.
     */
    private OverheadHotSpotsDialog filterDialog;

    /**
     * Turns off the perfino checks and requires method call recording. For example, a session with
     * CPU profiling disabled makes the view unavailable, and ViewAvailability then offers
     * EnableCallRecordingAction.
     */
    private static IconResources createViewState() {
        ViewAvailability state = new ViewAvailability();
        state.setPerfinoChecksDisabled(true);
        state.setCallRecordingRequired(true);
        return state;
    }
    
    public CpuView(FrontendFrame frame) {
        super(frame, createViewState());
        setPanelName(displayName);
        // Registers this view for StackData responses, which then arrive in onResponse.
        frame.getSessionControl().addMessageHandler(StackData.class, this);
    }

    @Override
    public Icon getIcon(boolean large) {
        return large ? cpuLargeIcon : cpuIcon;
    }
    
	/**
	 * Returns the key constant, not the display name that BaseView's version would return.
	 */
	@Override
	public String getPanelTitle() {
	    return viewKey;
	}

	/**
	 * Passes the new selection to the call tree and hot spots and refreshes them with
	 * refreshOthers false. The wait cursor set here is not reset in this method.
	 */
	@Override
	public void applySelection(ThreadSelection threadSelection) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        callTreeView.setThreadSelection(threadSelection);
        hotSpotView.setThreadSelection(threadSelection);
		refreshViews(false, false);
	}

	/**
	 * refreshView refreshes with refreshOthers true and then has both views request data again;
	 * reloadView does the same with refreshOthers false.
	 */
	@Override
	public void refreshView() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        refreshViews(true, false);
		resetViews();
	}
	
    @Override
    public void reloadView() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        refreshViews(false, false);
        resetViews();
    }
    
    public void refreshThreadView() {
        threadView.refresh();
    }
    
    public void refreshCallTree() {
        callTreeView.refresh();
    }
    
    public void refreshHotSpots() {
        hotSpotView.refresh();
    }

    public com.zendeno.frontend.cpu.tools.cpu.CpuView getToolbar() {
        return toolbar;
    }

    public RecordingControl getRecordingControl() {
        return recordingControl;
    }

    /**
     * Asks the call graph section to go to the node for the given thread id.
     */
    public void selectThread(Long t) {
        threadView.requestNode(t);
    }

    /**
     * resetState runs after the sections have handled the clear.
     */
    @Override
    public void onClear() {
        super.onClear();
        resetState();
    }

    /**
     * Shared by onClear and onSnapshotUnload. It disables the recording control, resets the
     * toolbar's started state, drops the pending methods and schedules a status bar update, so
     * that the count drops to zero.
     */
    private void resetState() {
        recordingControl.reset();
        recordingControl.setEnabled(false);
        toolbar.resetStarted();
        pendingItems.clear();
        scheduleCountUpdate();
    }

    /**
     * Runs after the sections have started. The toolbar is enabled only when getDefaultAction() is
     * false, the case RecordingToggleAction treats as a snapshot. It also shows whether the
     * session records CPU data.
     */
    @Override
    public void onSessionStart() {
        super.onSessionStart();
        FrontendFrame frame = (FrontendFrame) getSession();
        recordingControl.setEnabled(true);
        toolbar.setEnabled(!frame.getSessionControl().getDefaultAction());
        toolbar.setRecording(frame.getSession2().isCpuRecording());
    }

	@Override
	public void onSessionStop() {
        super.onSessionStop();
        toolbar.setEnabled(false);
        toolbar.setRecording(false);
        recordingControl.setEnabled(false);
    }
    
    @Override
    public void onSnapshotUnload() {
        super.onSnapshotUnload();
        resetState();
    }

    /**
     * If the toolbar reports that it has been started, CPU recording is switched back on through
     * the session controller after the recording change.
     */
    @Override
    public void onRecordingChange() {
        super.onRecordingChange();
        recordingControl.setEnabled(true);
        if (toolbar.hasStarted()) {
            ((FrontendFrame) getSession()).getSessionControl().setCpuRecording(true);
        }
    }

	/**
	 * Passes the data to the tracer section's writeTraces; removeProfileData calls readTraces on
	 * the same section.
	 */
	@Override
	public void addProfileData(ProfileData profileData) {
	    eventView.writeTraces(profileData);
	}

	@Override
	public void removeProfileData(ProfileData profileData) {
	    eventView.readTraces(profileData);
	}

    public ThreadSelection getSessionState() {
        return recordingControl.getThreadSelection();
    }

	/**
	 * Synchronized on the view, so responses are handled one at a time. Nothing happens while the
	 * session has CPU profiling disabled, and only StackData is handled.
	 */
	@Override
	public synchronized void onResponse(ResponseEvent rde) {
        ProfilingData pd = rde.getResponse();
		if (((FrontendFrame) getSession()).getSession2().isDisableCpuProfiling()) {
			return;
		}
        if (pd instanceof StackData) {
            handleStackEvent((StackData) pd);
        } 
	}

	private void handleStackEvent(StackData sd) {
        Session session = ((FrontendFrame) getSession()).getSession2();
        // Methods are collected only when the data has thread ids and the session reports
        // allocation recording. Each id is resolved through the session view's findMethod, and ids
        // with no method are skipped. A MethodRef is added only if neither pendingItems nor the
        // ignored list already contains it. For example, two ids that resolve to the same method
        // add one entry.
        if (sd.getThreadIds().size() > 0 && session.isAllocRecording()) {
            synchronized (pendingItems) {
                List l = session.getIgnoredMethods().getMethods();
                for (Iterator it = sd.getThreadIds().iterator(); it.hasNext();) {
                    Long threadId = (Long) it.next();
                    MethodInfo2 mi = ((FrontendFrame) getSession()).getSessionView().findMethod(threadId);
                    if (mi != null) {
                        MethodRef mr = new MethodRef(mi);
                        if (!pendingItems.contains(mr) && !l.contains(mr)) {
                            pendingItems.add(mr);
                        }
                    }
                }
                // One status bar update per stack event, after all ids have been handled.
                scheduleCountUpdate();
            }
        }
        // Runs for every StackData, whether or not methods were collected.
        toolbar.setRecordingAsync(sd.getCpuState(), sd.getCpuInfo());
        
		// The call tree's data handler is refreshed only on final stack data.
		if (sd.isFinal()) {
		    callTreeView.refreshDataHandler();
		}
	}
    
    private void scheduleCountUpdate() {
        FrontendUtil.invokeSafely(new CountUpdater(this));
    }
    
    
    /**
     * Returns false without showing the dialog when there is no session, the session is not
     * recording allocations, test mode is on, or nothing is pending. Returns true only after
     * ignored methods or tuning settings were changed and reapplied.
     */
    public boolean openFilterDialog() {
        FrontendFrame frame = (FrontendFrame) getSession();
        Session session = frame.getSession2();
        
        if (session == null || !session.isAllocRecording() || FrontendApplication.isTestMode()) {
            return false;
        }
        
        // The dialog is filled while holding the list's lock, so handleStackEvent cannot add
        // entries halfway through. setVisible is called only after the lock is released.
        synchronized (pendingItems) {
            if (pendingItems.size() == 0) {
                return false;
            }
            if (filterDialog == null) {
                filterDialog = new OverheadHotSpotsDialog(frame);
            }
            filterDialog.setIgnoredMethods(pendingItems);
        }
        
        filterDialog.setVisible(true);
        if (filterDialog.isConfirmed()) {
            return false;
        }
        
        // From here on, the pending list is emptied even when no methods are chosen below.
        synchronized (pendingItems) {
            pendingItems.clear();
            scheduleCountUpdate();
        }
        
        List methods = filterDialog.getIgnoredMethods();
        boolean disableTuning = filterDialog.isAutoTuningDisabled();
        // No methods were chosen and auto tuning was left on, so the session settings stay as they
        // were.
        if (methods.size() == 0 && !disableTuning) {
            return false;
        }
        
        // Chosen methods are appended to the session's ignored list, which handleStackEvent
        // checks, so they are not collected again. For example, two chosen methods are added, the
        // settings are reapplied, and the method returns true.
        session.getIgnoredMethods().getMethods().addAll(methods);
        // Disabling tuning also turns off auto-tuned instrumentation and sets the recording
        // profile id to an empty string, as RecordingToggleAction does.
        if (disableTuning) {
            session.setAutoTuneInstrumentation(false);
            session.setRecordingProfileId("");
        }
        frame.applyProfilingSettings(frame.getWindowHandle(), true);
        return true;
    }

	/**
	 * Does nothing unless the session controller reports running. Each view refreshes only when no
	 * call tree path is pending and either forceAllRefreshes is true or that view is showing. For
	 * example, refreshViews(false, false) with hot spots hidden can refresh only the call tree.
	 */
	public void refreshViews(boolean refreshOthers, boolean forceAllRefreshes) {
        FrontendFrame frame = (FrontendFrame) getSession();
        if (!frame.getSessionControl().isRunning()) {
            return;
        }
        if (!callTreeView.isPathPending() && (forceAllRefreshes || callTreeView.isShowing())) {
            callTreeView.refresh(refreshOthers, false);
        }
        if (!callTreeView.isPathPending() && (forceAllRefreshes || hotSpotView.isShowing())) {
            hotSpotView.refreshData(refreshOthers);
        }
	}

    /**
     * Both views request fresh data. refreshView and reloadView call this after refreshViews.
     */
    public void resetViews() {
        callTreeView.requestData();
        hotSpotView.requestData();
    }
	
	/**
	 * The toolbar is created here, not in createCards, for the frame that getSession returns.
	 */
	@Override
	protected void onInit() {
	    super.onInit();
        toolbar = new com.zendeno.frontend.cpu.tools.cpu.CpuView((FrontendFrame) getSession());
	}
	
	@Override
	protected void createCards() {
	    super.createCards();

        FrontendFrame frame = (FrontendFrame) getSession();
        
        // Created for ThreadState.RUNNING with this view as owner, and kept disabled until
        // onSessionStart.
        recordingControl = new RecordingControl(frame, ThreadState.RUNNING);
        recordingControl.setOwner(this);
        recordingControl.setEnabled(false);
        callTreeView = new InvocationTreeView(this);
        hotSpotView = new HotSpotsView(this);
        threadView = new CallGraphView2(this);
        blockingView = new MethodStatisticsView(this);
        eventView = new TracerView(this);
        
        // The casts assume these sections implement ViewKeys; if one does not, a
        // ClassCastException is thrown here.
        ProfilingSessionController p = frame.getSessionControl();
        p.addTriggerListener((ViewKeys) callTreeView);
        p.addTriggerListener((ViewKeys) hotSpotView);
        p.addTriggerListener((ViewKeys) threadView);
        p.addTriggerListener((ViewKeys) eventView);
	}
	
	@Override
	protected void layoutPanel() {
	    super.layoutPanel();
        registerSection(callTreeView);
        registerSection(hotSpotView);
        registerSection(threadView);
        registerSection(blockingView);
 	    registerSection(eventView);
	}
}
