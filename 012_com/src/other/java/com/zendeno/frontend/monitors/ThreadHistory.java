/*
 * Builds a thread timeline from the parent view's thread set: every known thread entry is kept
 * sorted by start time, and a filtered copy feeds the name list and the graph. mergeThreads
 * updates entries found by thread id, inserts new ones at a binary-searched position, drops
 * entries whose thread is missing from the set, and widens the time bounds, which are raw times
 * divided by 10000. refreshFilter then rebuilds the filtered model, but only when its contents
 * would change. updateThreads runs the merge and then sets the graph's time range on the Swing
 * event thread. refresh resets all of this, and saveState and loadState move the entries and
 * bounds to and from a TraceStream.
 */
package com.zendeno.frontend.monitors;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.trace.ThreadEntry;
import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.MenuBarHolderComponent;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.settings.GraphLegend;
import com.zendeno.frontend.settings.GraphSettings;
import com.zendeno.frontend.settings.ThreadsHistoryModel;
import com.zendeno.frontend.settings.ThreadsHistorySettings;
import com.zendeno.frontend.view.ThreadsView;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.chart.BookmarkController;
import com.zendeno.frontend.view.detail.chart.ChartListModel;
import com.zendeno.frontend.view.detail.chart.DefaultBookmarkController;
import com.zendeno.frontend.chart.GraphView;
import com.zendeno.frontend.chart.TimeUnits;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class ThreadHistory extends GraphView
{
    private static final String historyViewId = "zendeno.views.threads.history";

    /**
     * Every merged entry, kept in ascending thread start time; filteredModel holds the subset
     * passing the mode and name filters and is what the list view and getListModel expose.
     */
    private ChartListModel threadModel = new ChartListModel();
    private ChartListModel filteredModel = new ChartListModel();
    private ThreadFilterPanel filterPanel;
    /**
     * Both bounds are in raw thread times divided by 10000; refresh sets them to Integer.MAX_VALUE
     * and -1 so the first min and max take any real value.
     */
    private int minStartTime;
    private int maxEndTime;
    /**
     * Lets mergeThreads update the existing entry for a thread id instead of inserting a second
     * one.
     */
    private Map<Long, ThreadEntry> threadsById = new HashMap();
    private ThreadNameList listView;


    public ThreadHistory(ThreadsView parent)
    {
        super(parent);
        initWithName("Thread History");
    }

    public void refresh()
    {
        super.refresh();

        threadModel.removeAllElements();
        filteredModel.removeAllElements();
        getGraph().clearGraph();
        threadsById.clear();
        // Needs filterPanel, so refresh is only valid after initComponents has created it.
        filterPanel.resetFilter();
        minStartTime = Integer.MAX_VALUE;
        maxEndTime = -1;
    }

    public void onActivate()
    {
        super.onActivate();
    }

    public String getViewId()
    {
        return historyViewId;
    }

    public synchronized void refilter()
    {
        // Notifies listeners, rebuilds the filtered subset, then has the graph refresh its rows
        // from it.
        filteredModel.notifyChanged();
        refreshFilter();
        ((ThreadHistoryGraph)getGraph()).refreshRows();
    }

    public String getViewName()
    {
        return "ThreadHistory";
    }

    public void onSettingsLoaded()
    {
        super.onSettingsLoaded();

        MenuBarHolderComponent session = ((SessionController)getController()).getMenuBarHolder();
        // Thread data is requested only for an active session that is neither frozen nor in
        // snapshot mode; prepareDataRequest runs before the request is sent.
        if(!session.isActive() || session.isFrozen() || session.isSnapshotMode())
        {
            return;
        }

        // only request data for active sessions
        prepareDataRequest();
        session.requestThreads();
    }

    public GraphSettings getSettings()
    {
        return ((SessionController)getController()).getSession().getGraphSettings();
    }

    protected BookmarkController createBookmarkController()
    {
        return new DefaultBookmarkController(this);
    }

    public ThreadsHistoryModel getProfileData()
    {
        // The cast assumes the session's graph settings are a ThreadsHistoryModel.
        return (ThreadsHistoryModel)getSettings();
    }

    public ListModel getListModel()
    {
        return filteredModel;
    }

    public int getMinStartTime()
    {
        return minStartTime;
    }

    public int getMaxEndTime()
    {
        return maxEndTime;
    }

    public boolean accepts(String type)
    {
        // Reacts to "threads" and "telemetry" updates, and only while the view is showing.
        if(!type.equals("threads") && !type.equals("telemetry"))
        {
            return false;
        }
        return isShowing();
    }

    public void saveState(TraceStream s)
    {
        s.setMinStartTime(minStartTime);
        s.setMaxEndTime(maxEndTime);
        List l = s.getThreads();
        // Appends the unfiltered entries in their sorted order, so loadState can restore that
        // order by plain appending.
        Enumeration enumer = threadModel.elements();
        while(enumer.hasMoreElements())
        {
            ThreadEntry ptt = (ThreadEntry)enumer.nextElement();
            l.add(ptt);
        }
    }

    public void loadState(TraceStream s)
    {
        if(s.isLegacy()) // load only the end time
        {
            // Legacy streams restore only the end bound, from the received count divided by 10000
            // (for example 250000 gives 25); the start bound and thread list stay as they are.
            maxEndTime = (int)(((SessionController)getController()).getMenuBarHolder().getReceivedCount() / 10000);
            return;
        }
        minStartTime = s.getMinStartTime();
        maxEndTime = s.getMaxEndTime();
        List<ThreadEntry> list = s.getThreads();
        // Entries are appended in stream order without findInsertIndex, so the sorted order
        // depends on what saveState wrote.
        for(ThreadEntry j : list)
        {
            threadsById.put(j.getThread().getThreadId(), j);
            threadModel.addElement(j);
        }
    }

    public synchronized void updateThreads()
    {
        ThreadsView pv = ((ThreadsView)getParentView());
        // The merge runs on the calling thread under this instance's lock; only the graph and
        // display updates go to the event thread.
        mergeThreads(pv.getThreads());

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Example: bounds 12 and 340 give a range of 328; the fields are read when the
                // runnable runs, not when it is scheduled.
                int range = maxEndTime - minStartTime;
                getGraph().setTimeRange(range);
                filteredModel.notifyChanged();
                updateDisplay();
            }
        });
    }

    public void mergeThreads(Set<ThreadInfo> threads)
    {
        // The start bound is only lowered when the model was empty at the start of this call, so
        // threads first seen later do not move it; a start time of 1,230,000 gives 123.
        boolean firstRun = threadModel.size() == 0;

        for(ThreadInfo ti : threads)
        {
            ThreadRecord tr = (ThreadRecord)ti;
            Long threadId = tr.getThreadId();

            if(firstRun)
            {
                minStartTime = Math.min((int)(tr.getThreadStartTime() / 10000), minStartTime);
            }

            int[] samples = tr.getStateTimes();
            if(samples.length > 0)
            {
                // The end bound takes the largest of the thread's end time divided by 10000, the
                // previous bound and the last state sample; a running thread with end time -1
                // gives 0, so its last sample decides, and a thread with no samples never extends
                // the bound.
                maxEndTime = Math.max(Math.max((int)(tr.getThreadEndTime() / 10000), maxEndTime), samples[samples.length - 1]);
            }

            ThreadEntry ptt = threadsById.get(threadId);
            if(ptt != null)
            {
                ptt.update(tr);
            }
            else
            {
                ptt = new ThreadEntry(tr);
                // Inserting at the binary-search position keeps threadModel sorted by start time
                // without a full sort.
                int index = findInsertIndex(ptt);
                threadModel.insertElementAt(ptt, index);
                threadsById.put(threadId, ptt);
            }
        }

        // remove threads that have disappeared
        for(int i = 0; i < threadModel.getSize(); i++)
        {
            ThreadEntry ptt = (ThreadEntry)threadModel.get(i);
            if (!threads.contains(ptt.getThread()))
            {
                // Stepping i back after a removal makes the loop check the entry that shifted into
                // slot i; membership uses the set's own equality on the thread objects.
                threadModel.remove(i);
                i--;
            }
        }

        refreshFilter();
    }

    private void refreshFilter()
    {
        // refresh filtered model
        List<ThreadEntry> newdata = new ArrayList();
        // Collects, in model order, the entries that pass both the mode filter and the name
        // filter.
        int size = threadModel.getSize();
        for(int i = 0; i < size; i++)
        {
            ThreadEntry ptt = (ThreadEntry) threadModel.getElementAt(i);
            if (isIncluded(ptt) && matchesFilter(ptt))
            {
                newdata.add(ptt);
            }
        }

        // minimize changes for fast update
        boolean dataChanged = newdata.size() != filteredModel.size();
        // Entries are compared by identity; with the same size and the same objects in the same
        // order, the model is left alone and no change event fires.
        if (!dataChanged)
        {
            for (int i = 0; i < newdata.size(); i++)
            {
                if (newdata.get(i) != filteredModel.get(i)) {
                    dataChanged = true;
                    break;
                }
            }
        }

        if (dataChanged) {
            // Any difference rebuilds the whole filtered model and then sends one change
            // notification.
            filteredModel.removeAllElements();
            for (ThreadEntry j : newdata)
            {
                filteredModel.addElement(j);
            }
            filteredModel.notifyChanged();
        }
    }

    private boolean matchesFilter(ThreadEntry j)
    {
        String name = j.getThread().getThreadName();
        Matcher[] ms = filterPanel.getNameMatchers();
        // A null matcher array means no name filter, so every thread passes; otherwise at least
        // one non-null matcher must match the whole name, and an array of only nulls lets nothing
        // through.
        if(ms == null) return true;
        for(Matcher m : ms)
        {
            if(m != null)
            {
                // The matchers come from the filter panel and are reset to each name before use,
                // so a matcher's state only holds the last name tested.
                m.reset(name);
                if(m.matches())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isIncluded(ThreadEntry j)
    {
        // A thread counts as ended when its end time is 0 or more; mode 1 hides ended threads,
        // mode 2 hides running ones, and any other mode shows both.
        boolean ended = j.getThread().getThreadEndTime() >= 0;
        int selectedMode = filterPanel.getSelectedMode();

        return (ended && selectedMode != 1) || (!ended && selectedMode != 2);
    }

    protected ThreadHistoryGraph createTableView()
    {
        return new ThreadHistoryGraph(this);
    }

    protected GraphLegend createLegend()
    {
        return new ThreadsHistorySettings(((SessionController)getController()));
    }

    protected void initComponents()
    {
        super.initComponents();

        // Both components are created here and used by refresh, the filters and buildLayout, so
        // those depend on this running first.
        filterPanel = new ThreadFilterPanel(this);
        listView = new ThreadNameList(this);
    }

    protected void buildLayout()
    {
        super.buildLayout();

        getTopPanel().add(filterPanel, BorderLayout.NORTH);

        ThreadHistoryGraph view = (ThreadHistoryGraph)getGraph();
        view.getListContainer().add(listView);
        // The name list shows the filtered model, the same one getListModel returns.
        listView.setModel(filteredModel);
    }

    public int getThreadLimit()
    {
        return ((SessionController)getController()).getSessionFirstValue();
    }

    protected void initListeners()
    {
        super.initListeners();
        addMouseListener(new MouseAdapter()
        {
            public void mouseExited(MouseEvent e)
            {
                // Leaving the view clears any hover highlight in the name list.
                listView.clearHover();
            }
        });
    }

    protected void addMenuItems(List l)
    {
        super.addMenuItems(l);

        // The display mode is always listed; the name filter only when its text is not empty.
        l.add(new MenuEntry("Show threads", filterPanel.getModeDescription()));
        String filter = filterPanel.getFilterText();
        if(!filter.equals(""))
        {
            l.add(new MenuEntry("Filtered names", filter));
        }
    }

    private int findInsertIndex(ThreadEntry ptt)
    {
        // Binary search on start time: an equal start returns that index, so the new entry goes
        // before it; otherwise i ends at the first entry with a later start. Example: starts 10,
        // 20, 30 and new 25 give k=1 (20 < 25, i=2), then k=2 (30 > 25, j=1), returning 2.
        long startTime = ptt.getThread().getThreadStartTime();
        int i = 0;
        int j = threadModel.size() - 1;
        while(i <= j)
        {
            int k = (i + j) / 2;
            ThreadEntry other = (ThreadEntry)threadModel.getElementAt(k);
            long otherTime = other.getThread().getThreadStartTime();
            if(otherTime < startTime)
                i = k + 1;
            else if(otherTime > startTime)
                j = k - 1;
            else
                return k;
        }

        return i;
    }

    protected TimeUnits createGraph()
    {
        // The graph is the ThreadHistoryGraph from createTableView, which the casts of getGraph in
        // refilter and buildLayout rely on.
        return createTableView();
    }

}
