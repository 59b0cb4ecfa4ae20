/*
 * View for thread data. createCards builds a thread dump tab, a thread history view and a thread
 * monitor view, and makes the latter two sources for the session controller; layoutPanel registers
 * all three as sections. Each ThreadInfoResponse replaces the stored thread set, rebuilds the
 * history view's rows and stores the monitor view's settings. onResponse is synchronized, so
 * concurrent responses apply one at a time. Profile data moves through the history view in both
 * directions.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.views.threaddumps.actions.TakeThreadDumpAction;
import com.zendeno.frontend.i.threaddumps.ThreadDumpTab;
import com.zendeno.frontend.i.threaddumps.ThreadHistoryView;
import com.zendeno.frontend.i.threaddumps.ThreadMonitorView;

import java.util.Set;

import javax.swing.Icon;

public class ThreadsView extends BaseView implements ResponseListener
{
    public static final String TITLE = "Threads";
    private static final String VIEW_ID = "zendeno.views.threads";
    private static final Icon ICON = FrontendUtil.loadImage("threads_16.png");
    private static final Icon ICON_LARGE = FrontendUtil.loadImage("threads_32.png");

    private ThreadHistoryView monitor;
    private ThreadMonitorView statsPanel;
    private ThreadDumpTab threadList;

    /**
     * Latest thread set from a ThreadInfoResponse; null until the first response arrives.
     */
    private Set threadSet;

    /**
     * Builds the availability object passed to the superclass constructor; it is static because no
     * instance exists yet at that point.
     */
    private static IconResources createDefaultOptions()
    {
        ViewAvailability availability = new ViewAvailability();
        availability.setPerfinoChecksDisabled(true);
        return availability;
    }

    public ThreadsView(FrontendFrame frame)
    {
        super(frame, createDefaultOptions());
        setPanelName(TITLE);
        // onResponse uses monitor and statsPanel, which stay null until createCards runs.
        frame.getSessionControl().addMessageHandler(ThreadInfoResponse.class, this);
    }

    public Icon getIcon(boolean large)
    {
        return large ? ICON_LARGE : ICON;
    }

    public String getPanelTitle()
    {
        return VIEW_ID;
    }

    public synchronized void onResponse(ResponseEvent event)
    {
        ThreadInfoResponse msg = (ThreadInfoResponse) event.getResponse();
        threadSet = msg.getThreads();
        monitor.rebuildVisibleRows();

        statsPanel.storeSettings();
    }

    public Set getThreads()
    {
        return threadSet;
    }

    public void addProfileData(ProfileData data)
    {
        monitor.applyResults(data); // BarPanel: writes the rows into the data
    }

    public void removeProfileData(ProfileData data)
    {
        monitor.loadResults(data);
    }

    /**
     * Returns the dump tab's TakeThreadDumpAction, not a tree.
     */
    public TakeThreadDumpAction getThreadTree()
    {
        return threadList.getDumpButton();
    }

    protected void createCards()
    {
        super.createCards();

        threadList = new ThreadDumpTab(this);
        monitor = new ThreadHistoryView(this);
        statsPanel = new ThreadMonitorView(this);

        ProfilingSessionController controller = ((FrontendFrame)getSession())
                .getSessionControl();
        // Both views are given to the controller as sources; the dump tab is not.
        controller.setSource(monitor);
        controller.setSource(statsPanel);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();

        // Sections appear as history, monitor, then dump tab, which differs from the creation
        // order in createCards.
        registerSection(monitor);
        registerSection(statsPanel);
        registerSection(threadList);
    }

}
