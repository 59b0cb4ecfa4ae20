/*
 * The threads section of the main window, holding three tabs: thread history, monitors and thread
 * statistics. It listens for thread description responses through the session controller, keeps
 * the latest thread set in monitors, and refreshes the history and monitor panels when one
 * arrives. Sample callbacks are passed to the history panel, and both the history and monitor
 * panels are registered as trigger listeners.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.messages.MessageListener;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.actions.ThreadViewAction;
import com.zendeno.frontend.views.threads.MonitorPanel;
import com.zendeno.frontend.threads.ThreadHistoryView;
import com.zendeno.frontend.threads.ThreadView;
import com.zendeno.frontend.threads.actions.TakeThreadDumpAction;

import java.util.Set;

public class ThreadsView extends AbstractView implements MessageListener {
    //~ Static fields/initializers
    // *********************************************************************************

    private static final String THREADS_VIEW_NAME = "zendeno.views.threads";

    //~ Member variables
    // **************************************************************************************

    private ThreadHistoryView threadsPanel;
    private MonitorPanel monitorPanel;
    private ThreadView statsPanel;

    private Set<ThreadRecord> monitors;

    //~ Constructors
    // *******************************************************************************************

    public ThreadsView(MainWindow viewer, ThreadViewAction viewAction) {
        super(viewer, viewAction, DEFAULT_OPTIONS);

        initialize();

        // The view is registered as handler only after initialize has returned.
        viewer.getSessionController().registerHandler(ThreadDescriptionsResponse.class, this);
    }

    //~ Methods
    // **********************************************************************************************

    @Override
    public String getViewId() {
        return THREADS_VIEW_NAME;
    }

    /**
     * Synchronized on the view; the whole set is replaced before the history and monitor panels
     * refresh, in that order, while statsPanel is left alone.
     */
    @Override
    public synchronized void onMonitorsReceived(Message message) {
        // Store the received threads and refresh the panels
        ThreadDescriptionsResponse threadsEntry = (ThreadDescriptionsResponse) message.getPayload();
        monitors = threadsEntry.getThreadRecords();
        threadsPanel.refreshHistory();
        monitorPanel.refresh();
    }

    /**
     * Null until the first thread description response has been received.
     */
    public Set<ThreadRecord> getMonitors() {
        return monitors;
    }

    @Override
    public void onSample(AnalysisSettings settings) {
        threadsPanel.collectItems(settings);
    }

    @Override
    public void onSampleSaved(AnalysisSettings settings) {
        threadsPanel.loadRows(settings);
    }

    public TakeThreadDumpAction getStatsModel() {
        return statsPanel.getTakeDumpAction();
    }

    @Override
    protected void createModels() {
        // The three panels are built before being registered with the session controller;
        // statsPanel is not added as a trigger listener.
        super.createModels();

        statsPanel = new ThreadView(this);
        threadsPanel = new ThreadHistoryView(this);
        monitorPanel = new MonitorPanel(this);

        SessionController sc = getMainWindow().getSessionController();
        sc.addTriggerListener(threadsPanel);
        sc.addTriggerListener(monitorPanel);
    }

    @Override
    protected void registerTabs() {
        // Tabs are registered in the order history, monitors, statistics, each under the panel's
        // own name.
        super.registerTabs();
        registerTab(threadsPanel.getName(), threadsPanel);
        registerTab(monitorPanel.getName(), monitorPanel);
        registerTab(statsPanel.getName(), statsPanel);
    }
}
