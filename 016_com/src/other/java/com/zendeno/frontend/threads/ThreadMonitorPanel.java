/*
 * Shows the non-hidden threads of the view context in a table, with a detail panel listing the
 * creation stack trace of the selected thread. refreshThreadList collects the threads, then on the
 * Swing event thread swaps them into ThreadTableModel and restores the previous selection by
 * thread id. Table selection changes drive valueChanged, which refills the creation stack list.
 * The table's column set depends on the state filters, the CPU recording mode and the session
 * type, so session config changes and view settings changes can trigger column rebuilds. State
 * filters from the view settings both choose the visible rows and serve as the view's filter
 * settings.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.actions.PopupMenuConfigurator;
import com.welneria.framework.gui.actions.ToolBarConfigurator;
import com.zendeno.core.config.cpu.CpuRecordingMode;
import com.zendeno.core.dump.ThreadInfo;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionManager;
import com.zendeno.frontend.dialogs.settings.ThreadViewSettingsDialog;
import com.zendeno.frontend.ui.views.support.ComponentFactory;
import com.zendeno.frontend.ui.views.table.ObjectTableModel;
import com.zendeno.frontend.ui.views.table.ObjectTablePanel;
import com.zendeno.frontend.view.SessionStateListener;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.view.ViewType;
import com.zendeno.frontend.view.stacktrace.StackTraceList;
import com.zendeno.frontend.view.stacktrace.StackTraceListSupport;
import com.zendeno.frontend.view.threads.actions.ThreadAction;
import com.zendeno.session.Session;
import com.zendeno.session.Snapshot;
import com.zendeno.session.settings.ThreadStateFilters;
import com.zendeno.session.settings.ViewFilterSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that displays thread-related information.
 */
public class ThreadMonitorPanel extends ObjectTablePanel
	implements SessionStateListener, ListSelectionListener
{
	/**
	 * Help text attached to the creation stack label in setupLayout.
	 */
	public static final String filteredStackNote = Messages.getString(
        "thread.monitor.filtered.stack.traces",
        "Stack traces are only recorded <b>if CPU recording is active</b>."
        + "<p>The stack trace is not requested from the JVM for performance reasons, but is built from the "
        + "current state of call tree recording, so elements are filtered according to your filter settings.</p>"
	);

    /**
     * Created in initComponents; valueChanged and refreshThreadList read and replace its model and
     * selection, so both need initComponents to have run first.
     */
    private StackTraceList creationStackList;

    /**
     * Registers with the session manager so session callbacks such as sessionConfigChanged reach
     * this panel.
     */
    public ThreadMonitorPanel(ViewContext context)
	{
		super(context);
		setViewType(ViewType.THREAD_MONITOR);
		((MainFrame) getFrame()).getSessionManager().addListener(this);
	}

	@Override
	public void sessionConfigChanged()
	{
		// Columns are rebuilt after a config change because ThreadTableModel.addColumns chooses
		// the CPU time and monitor columns from the CPU recording mode and the session type.
		super.sessionConfigChanged();
		((ThreadTableModel) getTableModel()).rebuildColumns();
	}

	@Override
	public void initTable()
	{
		((ThreadTableModel) getTableModel()).configureTable(getTable());
		// Marked initialized only after the thread model has configured the table.
		setTableInitialized(true);
	}

	@Override
	public int getUpdateInterval()
	{
		return ((MainFrame) getFrame()).getUpdateInterval();
	}

	@Override
	public void viewActivated()
	{
		super.viewActivated();
		SessionManager sessionManager = ((MainFrame) getFrame()).getSessionManager();
		// Only the first activation after a session starts forces a refresh;
		// markInitialRefreshDone stops later activations from repeating it.
		if (sessionManager.isSessionStarted() && !sessionManager.isInitialRefreshDone())
		{
			requestRefresh();
			sessionManager.markInitialRefreshDone();
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// A fresh model is built on every selection event, so with no row selected (-1) the list
		// ends up empty.
		DefaultListModel stackTraceListModel = new DefaultListModel();
		int selectedRow = getTable().getSelectedRow();
		if (selectedRow > -1)
		{
			ThreadInfo threadInfo = getTableModel().getObjectAt(selectedRow);
            StackTraceListSupport.fillModel(((MainFrame) getFrame()).getSessionContext(), stackTraceListModel, threadInfo.getCreationStackTrace());
        }
		creationStackList.setModel(stackTraceListModel);
	}

	@Override
	public ComponentFactory<ThreadViewSettingsDialog> getViewSettingsDialogFactory()
	{
		return () -> new ThreadViewSettingsDialog((MainFrame) getFrame());
	}

	public ThreadStateFilters getStateFilters()
	{
		return getViewSettings().getStateFilters();
	}

	@Override
	public boolean acceptsTab(String tabId)
	{
		// Narrows the superclass check to the tab id "threads".
		return super.acceptsTab(tabId) && tabId.equals("threads");
	}

	/**
	 * Synchronized on the panel, the same lock as refreshThreadList; that lock covers only
	 * building the thread list, not the work queued to the event thread.
	 */
	@Override
	public synchronized void setSnapshot(Snapshot snapshotImpl)
	{
		super.setSnapshot(snapshotImpl);
    }

    public synchronized void refreshThreadList() {
        JTable table = getTable();
        Set<ThreadInfo> threadTree = ((ViewContext) getContext()).getThreads();
        // With no thread set, the refresh still ends through refreshFinished and the table keeps
        // its rows.
        if (threadTree == null) {
            refreshFinished();
            return;
        }
        Iterator<ThreadInfo> it = threadTree.iterator();
        List<ThreadInfo> threadList = new ArrayList<>();
        while (it.hasNext()) {
            ThreadInfo threadInfo = it.next();
            // Hidden threads are dropped here, before the table model applies its own state
            // filters in getVisibleObjects.
            if (!threadInfo.isHidden()) {
                threadList.add(threadInfo);
            }
        }
        // we always need to save the selected row + the id of the thread in the selected row + the selected index
        // of the creation stack list before updating the table
        SwingUtilities.invokeLater(() -> {
            int row = table.getSelectedRow();
            int selectedCreationStackIndex = creationStackList.getSelectedIndex();
            // 0 means no selected thread; the restore step below is skipped while it stays 0.
            long selectedThreadId = 0L;
            ThreadTableModel ttm = (ThreadTableModel) getTableModel();
            if (row > -1) {
                selectedThreadId = ttm.getObjectAt(row).getThreadId();
            }
            // The new list can put threads in other rows, so the old row index is not reused and
            // the thread is found again by id; for example, thread id 42 selected at row 3 that
            // moves to row 5 is reselected at row 5.
            ttm.setObjects(threadList);
            if (row > -1 && selectedThreadId != 0L) {
                int rowById = ttm.findRowByThreadId(selectedThreadId);
                if (rowById > -1) {
                    // If this changes the selection, valueChanged rebuilds the creation stack
                    // model, so the size check below is made against the new list.
                    table.getSelectionModel().setSelectionInterval(rowById, rowById);
                    table.scrollRectToVisible(table.getCellRect(rowById, 0, true));
                    // The old creation stack index is kept only if the list is long enough; for
                    // example, index 4 is restored only when the list holds at least 5 entries.
                    if (selectedCreationStackIndex < creationStackList.getModel().getSize())
					    creationStackList.setSelectedIndex(selectedCreationStackIndex);
                }
            }
            // Runs on the event thread after the model update and ends this refresh cycle.
            refreshFinished();
        });
    }

    @Override
    protected void initComponents()
	{
		super.initComponents();

		creationStackList = new StackTraceList(((MainFrame) getFrame()));
	}

	@Override
	protected void setupLayout()
	{
		super.setupLayout();
		JPanel stackPanel = getDetailPanel();
		// One growing column; the first row holds the label with its help text, and the second,
		// growing row holds the scrollable creation stack list.
		stackPanel.setLayout(new MigLayout(
		        "insets 0, wrap",
                "[grow]",
                "[][grow]"
        ));
		JLabel label = new JLabel(Messages.getString("stack.trace.for.thread.creation.label"));
		SwingLafUtils.addLabelWithHelp(label, "gapleft 5", stackPanel, ThreadMonitorPanel.filteredStackNote);
		stackPanel.add(creationStackList.getScrollPane(), "grow");
		finishLayout();
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		// Selection changes in the table update the creation stack list through valueChanged.
		getTable().getSelectionModel().addListSelectionListener(this);
	}

	@Override
	protected void addToolBarActions(ToolBarConfigurator sg)
	{
		super.addToolBarActions(sg);
		// The same thread action from the view context goes into both the tool bar and the popup
		// menu.
		sg.addAction(getThreadAction(), ToolBarConfigurator.VIEW_GROUP);
		sg.addSeparator(ToolBarConfigurator.VIEW_GROUP);
	}

	@Override
	protected void addPopupMenuActions(PopupMenuConfigurator config)
	{
		super.addPopupMenuActions(config);
		config.addAction(getThreadAction(), PopupMenuConfigurator.VIEW_GROUP);
	}

	private ThreadAction getThreadAction()
	{
		return ((ViewContext) getContext()).getThreadAction();
	}

	protected ThreadTableModel createTableModel()
	{
		return new ThreadTableModel(this);
	}

	@Override
	public ViewFilterSettings getFilterSettings()
	{
		return getStateFilters();
	}

	@Override
	protected boolean hasViewSettings()
	{
		return true;
	}

	@Override
	protected void viewSettingsChanged()
	{
		super.viewSettingsChanged();
		// Rebuilds only when the presence of StateTimeColumn no longer matches the setting; for
		// example, turning off show-terminated while the column exists gives true != false, so the
		// columns are rebuilt without it.
		if (((ThreadTableModel) getTableModel()).hasOptionalColumn() != isThreadStateTracked())
			((ThreadTableModel) getTableModel()).rebuildColumns();
	}

	@Override
	protected boolean hasDetailPanel()
	{
		return true;
	}

	/**
	 * Returns whether terminated threads are shown, {@code true} if there are no state filters.
	 * {@link com.zendeno.frontend.view.threads.columns.StateTimeColumn} is only added if this is {@code true}.
	 * @return {@code true} if terminated threads are shown
	 */
	public boolean isThreadStateTracked()
	{
		ThreadStateFilters states = getStateFilters();
		return states != null ? states.isShowTerminated() : true;
	}

	/**
	 * Returns the current CPU recording mode.
	 * @return the current CPU recording mode
	 */
	public CpuRecordingMode getCpuRecordingMode()
	{
		Session session = ((MainFrame) getFrame()).getSessionConf();
		if (session != null)
			return session.getCpuRecordingMode();
		// Without a session configuration the mode falls back to ESTIMATED_CPU, which makes
		// ThreadTableModel add the CPU time column.
		return CpuRecordingMode.ESTIMATED_CPU;
	}

	@Override
	protected ObjectTableModel createModel()
	{
	    // Returns the same model as createTableModel, exposed through the superclass factory
	    // method.
	    return createTableModel();
    }

}
