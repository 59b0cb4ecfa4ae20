/*
 * Coordinates the CPU section: four tab panels (invocation, hot spots, timeline and call tracer),
 * a session controls object and a data toolbar are all built during init() and driven together
 * through the section lifecycle hooks. Thread lists arrive as ThreadsMessage responses. Applying
 * one clears the awaitingData flag so hotspot refreshes start to take effect, and onStop sets the
 * flag back. Refreshes reach a tab only while the menu bar holder is active, and then only the
 * showing tabs unless forced. The thread selection and paused flag are plain state held here
 * behind getters and setters.
 */
package com.zendeno.frontend.view;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.ThreadsMessage;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.Host;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions2.CpuModel;
import com.zendeno.frontend.view.cpu.ProfilerSession;
import com.zendeno.frontend.view.cpu.callgraph.TimelineView;
import com.zendeno.frontend.calltracer.CallTracerView;
import com.zendeno.frontend.hotspots.HotSpotsView;
import com.zendeno.frontend.view.cpu.hotspots.InvocationPanel;
import com.zendeno.frontend.cpu.CpuDataPanel;
import com.zendeno.frontend.detail.tree.ThreadSelection;

import java.util.Set;

/**
 * CPU View.
 */
public class CpuView
    extends SectionView
    implements ResponseListener
{
    /*
     ******************************************************************************
     * CONSTANTS
     ******************************************************************************
     */

    private final static String VIEW_ID = "zendeno.views.cpu";

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    private InvocationPanel invocationView;
    private HotSpotsView hotspotView;
    private TimelineView timelineView;
    private CallTracerView detailView;
    private ProfilerSession cpuControls;

    /**
     * Last thread set taken from a ThreadsMessage; null until the first one arrives.
     */
    private Set<ThreadInfo> threads;
    private ThreadSelection selection;
    private boolean paused = false;

    private CpuDataPanel toolbar;

    /**
     * True until the first ThreadsMessage is applied, and set back to true by onStop; while it is
     * true, refreshHotspots does nothing.
     */
    private boolean awaitingData = true;

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public String getKey()
    {
        return VIEW_ID;
    }

    public void reloadTimeline()
    {
        timelineView.reload();
    }

    public CpuDataPanel getToolbar()
    {
        return toolbar;
    }

    public ProfilerSession getControls()
    {
        return cpuControls;
    }

    /*
     ******************************************************************************
     * LISTENERS
     ******************************************************************************
     */

    public void setTimeWindow(Long selection)
    {
        // The Long parameter shadows the selection field and goes only to the timeline; the thread
        // selection field is left unchanged.
        timelineView.requestCallGraph(selection);
    }

    /*
     ******************************************************************************
     * COMMUNICATION
     ******************************************************************************
     */

    private static ViewContext<Host> createDefaultRules()
    {
        // Static because it is evaluated as an argument to super(...), before the instance exists.
        // Unlike ThreadsView, this view gets its own rules object with the CPU flag set instead of
        // the shared DEFAULT_STATE_RULES.
        DefaultViewStateRules rules = new DefaultViewStateRules();
        rules.setCpuView(true);
        return rules;
    }

    public CpuView(Host host, CpuModel cpuModel)
    {
        super(host, cpuModel, createDefaultRules());
        // init() runs after super has stored the host, so buildHeader and buildPanels below can
        // use getContext().
        init();
        // Registered only after init(), so a ThreadsMessage cannot reach applyThreads before
        // cpuControls exists.
        host.getMenuBarHolder().registerHandler(ThreadsMessage.class, this);
    }

    public void onStart()
    {
        invocationView.onStart();
        hotspotView.onStart();
        timelineView.onStart();
        detailView.onStart();
    }

    public void onStop()
    {
        // Controls are closed and deactivated first. The flags then return to their start values,
        // so the next run again waits for thread data before hotspot refreshes apply.
        cpuControls.close();
        cpuControls.setActive(false);
        invocationView.onStop();
        hotspotView.onStop();
        timelineView.onStop();
        detailView.enableControls();
        awaitingData = true;
        paused = false;
        toolbar.resetState();
    }

    public void onDeactivate()
    {
        invocationView.reset();
        hotspotView.reset();
        timelineView.reset();
        detailView.reset();
    }

    public void onActivate()
    {
        Host context = getContext();
        invocationView.onActivate();
        hotspotView.onActivate();
        timelineView.onActivate();
        detailView.updateCallTracerState();
        cpuControls.setActive(true);
        // The toolbar is usable only outside snapshot mode, and recording also needs the session's
        // pending callback to be ready.
        toolbar.setEnabled(!context.getMenuBarHolder().isSnapshotMode());
        toolbar.setRecordEnabled(context.getSession().getPendingCallback().isReady());
    }

    public void onDispose()
    {
        invocationView.onDispose();
        hotspotView.onDispose();
        timelineView.onDispose();
        detailView.disableControls();
        toolbar.setEnabled(false);
        toolbar.setRecordEnabled(false);
        cpuControls.setActive(false);
    }

    public void onEventReceived(TraceStream event)
    {
        detailView.saveTraces(event);
    }

    public void onEventRemoved(TraceStream event)
    {
        detailView.loadTraces(event);
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public Set<ThreadInfo> getThreads()
    {
        return threads;
    }

    public ThreadSelection getSelection()
    {
        return selection;
    }

    public void setSelection(ThreadSelection selection)
    {
        this.selection = selection;
    }

    /*
     ******************************************************************************
     * LAYOUT
     ******************************************************************************
     */

    public void refreshHotspots()
    {
        // Skips until a ThreadsMessage has arrived, so selections are not applied to panels that
        // have no data yet.
        if (awaitingData) {
            return;
        }
        invocationView.applySelection(selection);
        hotspotView.applySelection(selection);

        // Neither forced nor aggregated, so only the tabs currently showing are refreshed.
        refreshViews(false, false);
    }

    public void refreshViews(boolean aggregate, boolean force)
    {
        // Nothing refreshes while the menu bar holder is inactive, even with force set. With force
        // true both panels refresh whether or not they are showing. For example,
        // refreshViews(true, false) with only the hot spots tab visible refreshes just
        // hotspotView, aggregated.
        if (!getContext().getMenuBarHolder().isActive()) {
            return;
        }
        if (force || invocationView.isShowing()) {
            invocationView.refresh(aggregate, false);
        }
        if (force || hotspotView.isShowing()) {
            hotspotView.refresh(aggregate);
        }
    }

    public void clearSelections()
    {
        invocationView.clearSelection();
        hotspotView.clearSelection();
    }

    protected void buildHeader()
    {
        super.buildHeader();
        // Runs before buildPanels in the init sequence, so the toolbar exists before the panels
        // are created.
        toolbar = new CpuDataPanel(this);
    }

    protected void buildPanels()
    {
        super.buildPanels();
        cpuControls = new ProfilerSession(this);
        // Controls start inactive; onActivate turns them on, and onStop and onDispose turn them
        // off again.
        cpuControls.setActive(false);

        invocationView = new InvocationPanel(this);
        hotspotView = new HotSpotsView(this);
        timelineView = new TimelineView(this);
        detailView = new CallTracerView(this);

        // The same four panels that become tabs in buildLayout are registered as trigger handlers.
        SessionController menu = getContext().getMenuBarHolder();
        menu.addTriggerHandler(invocationView);
        menu.addTriggerHandler(hotspotView);
        menu.addTriggerHandler(timelineView);
        menu.addTriggerHandler(detailView);
    }

    protected void buildLayout()
    {
        super.buildLayout();

        // Tabs appear in this call order.
        addTab(invocationView.getName(), invocationView);
        addTab(hotspotView.getName(), hotspotView);
        addTab(timelineView.getName(), timelineView);
        addTab(detailView.getName(), detailView);
    }

    public synchronized void responseReceived(ResponseEvent event)
    {
        MessagePayload response = event.getResponse();
        // Responses that arrive while the session is closing are dropped, and other message types
        // are ignored. The method is synchronized, so responses are applied one at a time.
        if (getContext().getSession().isClosing()) {
            return;
        }
        if (response instanceof ThreadsMessage) {
            applyThreads((ThreadsMessage) response);
        }
    }

    private void applyThreads(ThreadsMessage message)
    {
        // The flag is cleared and the thread set stored before the controls recompute their state.
        awaitingData = false;
        threads = message.getThreads();
        cpuControls.refreshState();
    }
}
