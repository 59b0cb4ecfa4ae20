/*
 * Interval graph panel for the monitor history time line, drawn on a Navigator canvas, with
 * single-interval selection. Time-axis data come from the session's allocation view, or from a
 * shared empty view while there is no session. refreshHistory queues a HistoryRefreshTask on the
 * Swing event thread. updateViewport sets the canvas length from the session's current time.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.d.b.charts.IntervalGraphBase;
import com.zendeno.frontend.d.b.charts.RowModel;
import com.zendeno.frontend.d.b.charts.SelectionMode;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.ui.BookmarkController;
import com.zendeno.session.Session;
import com.zendeno.session.view.AllocationView;
import com.zendeno.session.view.TimeAxisView;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

public class HistoryGraphView2 extends IntervalGraphBase
{
    /**
     * Shared by all instances and returned by getModel whenever the frame has no session.
     */
    private static final AllocationView emptyModel = new AllocationView();
    private static final Dimension PREFERRED_SIZE = new Dimension(100, 150);

    private HistoryGraphView history;

    public HistoryGraphView2(HistoryGraphView history)
    {
        super(history.getParentContainer());
        this.history = history;
        setPanelName("Monitor history graph time line");
    }

    public HistoryGraphView getMonitorHistory()
    {
        return history;
    }

    public void refreshHistory()
    {
        // The lock is held only while queueing; the task itself runs later on the event thread
        // without it.
        synchronized (getLock())
        {
            SwingUtilities.invokeLater(new HistoryRefreshTask(this));
        }
    }

    protected Navigator createNavigator()
    {
        return new Navigator(this);
    }

    @Override protected AbstractTimeAxisSettings createTimeAxisSettings()
    {
        return null;
    }

    protected AllocationView getModel()
    {
        Session session = ((FrontendFrame)getSession()).getSession2();
        if (session == null)
            return emptyModel;
        return session.getAllocationView();
    }

    @Override public String getTitle()
    {
        return ((FrontendFrame)getSession()).getSession2().getName();
    }

    @Override protected RowModel createTimeline()
    {
        return new BookmarkController(this);
    }

    protected void onDispose()
    {
    }

    @Override public Dimension getPreferredSize()
    {
        return PREFERRED_SIZE;
    }


    @Override public SelectionMode getSelectionMode()
    {
        return SelectionMode.SINGLE_INTERVAL;
    }

    public void updateViewport()
    {
        scrollToLatest();
    }

    private void scrollToLatest()
    {
        FrontendFrame frame = (FrontendFrame)getSession();
        // Dividing by 10000, the same divisor as Navigator.TIME_UNIT, turns the time into a
        // timeline position, e.g. 5,000,000 gives 500.
        int position = (int) (frame.getSessionControl().getCurrentTime() / 10000);
        TimelinePanel timeline = getCanvas();
        // The length runs from the canvas's zoom offset to that position, e.g. position 500 with
        // offset 120 gives 380.
        timeline.setLength(position - timeline.getInitialZoom());
    }

    @Override protected TimeAxisView getViewSettings()
    {
        return getModel();
    }

    @Override protected TimelinePanel createCanvas()
    {
        return createNavigator();
    }
}
