/*
 * Collects thread contention records from responses, shows them in a sortable table, and fills two
 * stack-trace lists for the selected row. A response either replaces the record list or, when the
 * subclass reports isTrimmed, is appended and the list is cut back by dropping its oldest records.
 * refreshLists hands the list to the table model on the Swing event thread and restores the
 * previous selection by record identity. Selecting a row runs valueChanged, which rebuilds the
 * waiting and owning lists from that record's refs and back refs. Subclasses supply the title,
 * key, event class, trimming policy and the filter applied on refresh.
 */
package com.zendeno.frontend.monitors;

import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.messages.ContentionResponse;
import com.zendeno.core.model.HeapSnapshotRecord;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.MenuBarHolderComponent;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.view.FilterViewContext;
import com.zendeno.frontend.view.ThreadsView;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.detail.StackTraceFormatter;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.SortableTablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ContentionView extends SortableTablePanel implements ResponseListener, ListSelectionListener
{
    /**
     * Size above which trimContentions cuts the list; each cut removes the oldest 2500 records,
     * half of this value.
     */
    private static final int MAX_SORT_SIZE = 5000;
    
    private ContentionFilterPanel filterPanel;

    /**
     * Read by responseReceived under the instance lock and by the runnable in refreshLists on the
     * event thread.
     */
    private ArrayList<HeapSnapshotRecord> contentions = new ArrayList();

    private JList waitingList;
    private JList owningList;
    private JScrollPane waitingScroll;
    private JScrollPane owningScroll;

    /**
     * Kept so createTableModel can pass the current owning-column visibility to a new model; true
     * by default.
     */
    private boolean filtersVisible = true;
    private JLabel owningLabel;

    /**
     * The cast assumes the parent's context factory yields a FilterViewContext; filter mode is
     * switched on before it is used.
     */
    private static ViewContext<SessionController> createFilterView(ThreadsView parent)
    {
        FilterViewContext mainView = (FilterViewContext)parent.getContextFactory().createContext();
        mainView.setFilterMode(true);
        return mainView;
    }

    protected ContentionView(ThreadsView parent, ViewContext<SessionController> context)
    {
        super(parent, context);

        initWithName(getTitle());
        // Registers this view for its subclass's event class with the session's menu bar holder.
        parent.getController().getMenuBarHolder().registerHandler(getEventClass(), this);
    }

    public ContentionView(ThreadsView parent)
    {
        this(parent, createFilterView(parent));
    }

    public synchronized void responseReceived(ResponseEvent evt)
    {
        ContentionResponse resp = (ContentionResponse)evt.getResponse();

        // Trimmed views accumulate records across responses; the loop repeats the append and trim
        // until neither throws ConcurrentModificationException.
        if(isTrimmed())
        {
            boolean success = false;
            do
            {
                try
                {
                    contentions.addAll(resp.getContentions());
                    trimContentions();
                    success = true;
                }
                catch(ConcurrentModificationException e)
                {
                    // retry
                }

            } while(!success);
        }
        else
        {
            // Untrimmed views keep only the latest response's records.
            contentions = resp.getContentions();
        }
        // Records only reach the table through refreshLists, so every response ends with it.
        refreshLists();
    }

    public MainViewPanel getProfile()
    {
        return ((SessionController)getController()).getMainPanel();
    }

    /**
     * Returns the field itself, so callers see the same list that responses append to and trim.
     */
    protected ArrayList<HeapSnapshotRecord> getContentions()
    {
        return contentions;
    }

    /**
     * Ensure that the contention array has a maximum size.
     */
    private void trimContentions()
    {
        // Example: 5600 records are sorted by timestamp and the first 2500 cleared, leaving 3100;
        // one large batch can leave more than 5000, since each call removes only 2500.
        if(contentions.size() > MAX_SORT_SIZE)
        {
            Collections.sort(contentions, new Comparator<HeapSnapshotRecord>()
            {
                public int compare(HeapSnapshotRecord hsr1, HeapSnapshotRecord hsr2)
                {
                    // Compares with explicit branches instead of subtracting, so large timestamp
                    // gaps cannot overflow an int result.
                    return compareLongs(hsr1.getTimestamp(), hsr2.getTimestamp());
                }

                private int compareLongs(long l1, long l2)
                {
                    if(l1 < l2) return -1;
                    else if(l1 > l2) return 1;
                    return 0;
                }
            });
            // After the ascending sort the oldest records sit at the front, and clearing the
            // sublist view removes them from the backing list.
            contentions.subList(0, MAX_SORT_SIZE / 2).clear();
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Fresh models are built on every selection change, so with no selected row (row -1) both
        // lists end up empty.
        DefaultListModel waitingModel = new DefaultListModel();
        DefaultListModel owningModel = new DefaultListModel();

        int row = getTable().getSelectedRow();
        if(row > -1)
        {
            HeapSnapshotRecord hr = ((ContentionTableModel)getDataModel()).getRecordAt(row);
            // The record's refs feed the waiting-thread list and its back refs feed the
            // owning-thread list.
            StackTraceFormatter.addFrameIds(getProfile(), waitingModel, hr.getRefs());
            StackTraceFormatter.addFrameIds(getProfile(), owningModel, hr.getBackRefs());
        }
        waitingList.setModel(waitingModel);
        owningList.setModel(owningModel);
    }

    public ContentionFilterPanel getFilterPanel()
    {
        return filterPanel;
    }

    public void clearData()
    {
        // Clears inherited data first, then the record list and the filter panel, then calls the
        // onItemChanged hook, which is empty here.
        super.clearData();
        contentions.clear();
        filterPanel.reset();
        onItemChanged();
    }

    public void onDataChanged()
    {
    }

    public void onRefresh()
    {
        super.onRefresh();

        MenuBarHolderComponent session = ((SessionController)getController()).getMenuBarHolder();
        // Filters are only applied for an active session that is neither frozen nor in snapshot
        // mode.
        if(!session.isActive() || session.isFrozen() || session.isSnapshotMode())
        {
            return;
        }

        applyFilter(session);
    }

    public boolean accepts(String type)
    {
        // Accepts the shared "threads" type or this view's own key, and only while the view is
        // showing.
        if(!type.equals("threads") && !type.equals(getKey()))
        {
            return false;
        }
        return isShowing();
    }

    public synchronized void refreshLists()
    {
        final ContentionTableModel dm = (ContentionTableModel)getDataModel();
        final JTable table = getTable();

        // All table and list work runs on the Swing event thread; the runnable reads the
        // contentions field when it runs, so it uses the latest list even if a newer response
        // replaced it.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                int row = table.getSelectedRow();
                int wi = waitingList.getSelectedIndex();
                int oi = owningList.getSelectedIndex();
                HeapSnapshotRecord hr = null;
                if(row > -1)
                {
                    // The selected record is captured before setRecords so its row can be found
                    // again after the model changes.
                    hr = dm.getRecordAt(row);
                }

                dm.setRecords(contentions);

                if(row > -1 && hr != null)
                {
                    row = dm.indexOf(hr);
                    if(row > -1)
                    {
                        // Setting the row fires valueChanged, which rebuilds both list models; the
                        // saved list indices are then checked against the new sizes, e.g. a saved
                        // index 7 is dropped when the new waiting list has 5 entries.
                        table.getSelectionModel().setSelectionInterval(row, row);
                        if(wi < waitingList.getModel().getSize())
                        {
                            waitingList.setSelectedIndex(wi);
                        }
                        if(oi < owningList.getModel().getSize())
                        {
                            owningList.setSelectedIndex(oi);
                        }
                    }
                }
                updateDisplay();
            }
        });
    }

    public synchronized void onUpdate()
    {
        refreshLists();
    }

    protected abstract String getTitle();

    /**
     * True makes responses accumulate and be trimmed; false makes each response replace the list.
     */
    protected abstract boolean isTrimmed();

    protected abstract String getKey();

    protected abstract Class getEventClass();

    protected abstract void applyFilter(MenuBarHolderComponent session);

    public int getThreadLimit()
    {
        return ((SessionController)getController()).getSessionFirstValue();
    }

    protected void createComponents()
    {
        super.createComponents();
        filterPanel = new ContentionFilterPanel(this);

        waitingList = new JList();
        owningList = new JList();

        waitingScroll = new JScrollPane(waitingList);
        owningScroll = new JScrollPane(owningList);
        final Dimension minimumSize = new Dimension(10, 10);
        // A 10 by 10 preferred size keeps long stack traces from widening the bottom panel; the
        // grid bag weights set in layoutPanel stretch both panes to fill it.
        waitingScroll.setPreferredSize(minimumSize);
        owningScroll.setPreferredSize(minimumSize);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();
        // The filter panel sits above the table in the top panel.
        getTopPanel().add(filterPanel, BorderLayout.NORTH);

        JPanel p = getBottomPanel();
        p.setBorder(BorderFactory.createLoweredBevelBorder());
        p.setLayout(new GridBagLayout());
        // Row 0 holds the two labels at natural size; row 1 holds the waiting pane in column 0 and
        // the owning pane in column 1, both weighted 1 and filling their cells.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        p.add(new JLabel("Filtered stack trace for waiting thread:"), c);
        c.gridx = 1;
        owningLabel = new JLabel("Filtered stack trace for owning thread:");
        p.add(owningLabel, c);
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        p.add(waitingScroll, c);
        c.gridx = 1;
        p.add(owningScroll, c);

        JSplitPane jsp = getSplitPane();
        // A resize weight of 1.0 gives all extra height to the top component as the split pane
        // grows; the divider starts at 300 pixels.
        jsp.setResizeWeight(1.0);
        jsp.setDividerLocation(300);
        jsp.setOneTouchExpandable(true);
    }

    public void setFiltersVisible(boolean filtersVisible)
    {
        // Uses owningLabel, which layoutPanel creates, so this must not be called before layout;
        // the flag is also stored for models created later.
        this.filtersVisible = filtersVisible;
        owningLabel.setVisible(filtersVisible);
        owningScroll.setVisible(filtersVisible);
        ((ContentionTableModel)getDataModel()).setOwningVisible(filtersVisible);
    }

    protected void initListeners()
    {
        super.initListeners();
        // This listener is what drives valueChanged when the table selection changes.
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    protected ContentionTableModel createTableModel()
    {
        return new ContentionTableModel(this, filtersVisible);
    }

    protected String getItemTypeName()
    {
        return "Monitor Contentions";
    }

    protected void onItemChanged()
    {
    }

    protected boolean supportsFilter()
    {
        return true;
    }

    protected SortableTableModel createModel()
    {
        // Delegates so the model built by the base class is the ContentionTableModel that this
        // class's casts expect.
        return createTableModel();
    }
}
