/*
 * Runs the threads section: six panels built during init() are shown as tabs and receive the
 * lifecycle hooks, and thread data arrives as responses registered for ThreadsMessage. Each
 * response replaces the stored thread set and then tells the table and graph to update. Trace
 * events go only to the table and the stats panel, which save state when an event is received and
 * load it when one is removed.
 */
package com.zendeno.frontend.view;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.ThreadsMessage;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.Host;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions2.ThreadsModel;
import com.zendeno.frontend.view.threads.HotspotPanel;
import com.zendeno.frontend.view.threads.MonitorPanel;
import com.zendeno.frontend.view.threads.StatsPanel;
import com.zendeno.frontend.view.threads.ThreadGraph;
import com.zendeno.frontend.monitors.ThreadHistory;
import com.zendeno.frontend.view.threads.ThreadHistoryPanel;

import java.util.Set;

public class ThreadsView
    extends SectionView
    implements ResponseListener
{

    /*
     ******************************************************************************
     * CONSTANTS
     ******************************************************************************
     */


    private final static String VIEW_ID = "zendeno.views.threads";

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    protected ThreadHistory threadTable;
    protected ThreadGraph threadGraph;
    private ThreadHistoryPanel threadHistory;
    private StatsPanel statsPanel;
    private MonitorPanel monitorPanel;
    private HotspotPanel hotspotPanel;

    /**
     * Replaced whole by each response; null before the first one.
     */
    private Set<ThreadInfo> threads;

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public String getKey()
    {
        return VIEW_ID;
    }

    public Set<ThreadInfo> getThreads()
    {
        return threads;
    }

    /*
     ******************************************************************************
     * COMMUNICATION
     ******************************************************************************
     */

    public synchronized void responseReceived(ResponseEvent event)
    {
        // Every response is handled as a ThreadsMessage; the constructor registers this handler
        // only for that class.
        ThreadsMessage message = (ThreadsMessage) event.getResponse();
        // Stored before the updates below, so getThreads already returns the new set when the
        // table and graph are notified.
        threads = message.getThreads();
        threadTable.updateThreads();
        threadGraph.updateThreads();
    }

    public void onStart()
    {
        threadTable.onStart();
        threadGraph.onStart();
        threadHistory.onStart();
        monitorPanel.onStart();
        statsPanel.onStart();
        hotspotPanel.onStart();
    }

    public void onDeactivate()
    {
        // Only the hotspot panel is reset on deactivate; the other panels keep their state.
        hotspotPanel.reset();
    }

    public void onStop()
    {
        threadTable.onStop();
        threadGraph.onStop();
        threadHistory.onStop();
        monitorPanel.onStop();
        statsPanel.onStop();
        hotspotPanel.onStop();
    }

    public void onActivate()
    {
        threadTable.onActivate();
        threadGraph.onActivate();
        threadHistory.onActivate();
        monitorPanel.onActivate();
        statsPanel.onActivate();
        hotspotPanel.onActivate();
    }

    /**
     * The panels get no dispose call from here.
     */
    public void onDispose()
    {
    }

    public void onEventReceived(TraceStream event)
    {
        // Only the table and stats panel keep per-event state; the other four panels are not told
        // about trace events.
        threadTable.saveState(event);
        statsPanel.saveState(event);
    }

    public void onEventRemoved(TraceStream event)
    {
        threadTable.loadState(event);
        statsPanel.loadState(event);
    }

    /*
     ******************************************************************************
     * INIT
     ******************************************************************************
     */

    public ThreadsView(Host host, ThreadsModel threadsModel)
    {
        // Uses the shared DEFAULT_STATE_RULES instance rather than a rules object of its own.
        super(host, threadsModel, DEFAULT_STATE_RULES);
        init();
        // Registration comes after init(), so the table and graph exist before the first response
        // calls updateThreads.
        host.getMenuBarHolder().registerHandler(ThreadsMessage.class, this);
    }

    protected void buildPanels()
    {
        super.buildPanels();
        threadTable = new ThreadHistory(this);
        threadGraph = new ThreadGraph(this);
        threadHistory = new ThreadHistoryPanel(this);
        monitorPanel = new MonitorPanel(this);
        statsPanel = new StatsPanel(this);
        hotspotPanel = new HotspotPanel(this);

        // Five of the six panels are registered as trigger handlers; hotspotPanel is only added as
        // a tab.
        SessionController menuBarHolder = getContext().getMenuBarHolder();
        menuBarHolder.addTriggerHandler(threadTable);
        menuBarHolder.addTriggerHandler(threadGraph);
        menuBarHolder.addTriggerHandler(threadHistory);
        menuBarHolder.addTriggerHandler(monitorPanel);
        menuBarHolder.addTriggerHandler(statsPanel);
    }

    protected void buildLayout()
    {
        super.buildLayout();

        // Tabs appear in this order, which matches the creation order in buildPanels.
        addTab(threadTable.getName(), threadTable);
        addTab(threadGraph.getName(), threadGraph);
        addTab(threadHistory.getName(), threadHistory);
        addTab(monitorPanel.getName(), monitorPanel);
        addTab(statsPanel.getName(), statsPanel);
        addTab(hotspotPanel.getName(), hotspotPanel);
    }
}
