/*
 * Table panel listing the profiled threads, with a detail pane showing the filtered stack trace
 * where the selected thread was created. storeSettings takes rows from the parent ThreadsView's
 * thread set and hands them to ThreadListRefresher on the Swing event thread. The ThreadTableModel
 * from createModel filters and formats the rows using the session's thread view settings from
 * getSettings. Selecting a row calls valueChanged, which fills the detail list from that thread's
 * frames. createCards must run before layoutPanel, because layoutPanel adds the scroll pane that
 * createCards creates.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.frontend.viewsettings.ThreadsMonitorSettings;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.threaddumps.actions.TakeThreadDumpAction;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;
import com.zendeno.session.view.ViewBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ThreadMonitorView extends TableMonitorPanel
		implements ViewKeys, ListSelectionListener
{
	private static final String MONITOR_KEY = "zendeno.views.threads.monitor";

	private ThreadsMonitorSettings monitorOptions;
	/**
	 * Shows the creation stack of the selected row; it gets a new list model on every selection
	 * change.
	 */
	StackTraceList stackTraceView;
	private JScrollPane stackTraceScroll;

	public ThreadMonitorView( ThreadsView owner )
	{
		super( owner );
		setPanelName( "Thread Monitor" );
	}

	@Override
	public void onShow()
	{
		super.onShow();
		// Column visibility depends on settings that can change while the panel is hidden, so it
		// is reapplied on each show.
		onActiveNodeChanged();
	}

	@Override
	protected void onLayoutDone()
	{
		super.onLayoutDone();
		( (ThreadTableModel) getDataModel() ).setupTable( getTable() );
		setSplitPaneEnabled( ( (FrontendFrame) getSession() ).getSessionControl().getAgentInterface() != AgentInterface.JVMPI );
	}

	public int getMaxRows()
	{
		// Returns the frame's row height setting.
		return ( (FrontendFrame) getSession() ).getRowHeight();
	}

	public void onActivate()
	{
		ProfilingSessionController controller = ( (FrontendFrame) getSession() ).getSessionControl();
		// Uses the same condition as the history panel: descriptions are requested only for a
		// running session whose getDefaultAction is false.
		if ( controller.isRunning() && !controller.getDefaultAction() )
		{
			setBusyCursor();
			controller.requestThreadDescriptions();
		}
	}

	@Override
	public void valueChanged( ListSelectionEvent e )
	{
		// A fresh model is built on each call, so with no selection (row -1) the stack trace list
		// is emptied.
		DefaultListModel model = new DefaultListModel();
		int selectedRow = getTable().getSelectedRow();

		if ( selectedRow > -1 )
		{
			ThreadInfo2 threadInfo = ( (ThreadTableModel) getDataModel() ).getThreadAt( selectedRow );
			StackTraceFormatter.fillFromFrames( ( (FrontendFrame) getSession() ).getSessionView(), model, threadInfo.getFrames() );
		}

		stackTraceView.setModel( model );
	}

	@Override
	public ViewSettingsDialogBase createDataModel()
	{
		// The settings object is created once, on the first call after the data model exists;
		// before that, this returns null.
		if ( monitorOptions == null && getDataModel() != null )
		{
			monitorOptions = new ThreadsMonitorSettings( (FrontendFrame) getSession() );
		}

		return monitorOptions;
	}

	@Override
	public String getPanelTitle()
	{
		return MONITOR_KEY;
	}

	@Override
	public String getDefaultFileName()
	{
		return "ThreadMonitor";
	}

	public com.zendeno.session.view.ThreadsView getSettings()
	{
		// Returns the session's ThreadsView settings, which is a different class from the parent
		// container type of the same simple name; these settings drive row filtering and the end
		// time column.
		return ( (FrontendFrame) getSession() ).getSession2().getThreadsView();
	}

	@Override
	public boolean isViewEnabled( String tag )
	{
		return tag.equals( "threads" ) && isShowing();
	}

	public synchronized void storeSettings()
	{
		JTable table = getTable();
		Set threads = ( (ThreadsView) getParentContainer() ).getThreads();
		// With no thread set, the rows are cleared at once on the calling thread.
		if ( threads == null )
		{
			getDataModel().clearRows();
			return;
		}

		// The set is copied into a new list before being handed to the event thread, so later
		// additions to or removals from the set do not change the list the refresher receives.
		final Iterator i = threads.iterator();
		final ArrayList resultList = new ArrayList();
		while ( i.hasNext() )
		{
			resultList.add( (ThreadInfo2) i.next() );
		}

		SwingUtilities.invokeLater( new ThreadListRefresher( this, table, resultList ) );
	}

	@Override
	protected boolean supportsSplitPane()
	{
		// The creation stack of the selected thread is shown in the detail pane below the table.
		return true;
	}

	@Override
	protected void createCards()
	{
		super.createCards();
		stackTraceView = new StackTraceList( (FrontendFrame) getSession() );
		stackTraceScroll = stackTraceView.installMouseListener();
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();

		JPanel botPanel = getDetailPanel();
		// Uses one growing column: the label takes the first row and the scroll pane takes the
		// second, growing row.
		botPanel.setLayout( new MigLayout( "insets 0, wrap", "[grow]", "[][grow]" ) );
		botPanel.add( new JLabel( "Filtered stack trace for thread creation:" ), "gapleft 5" );
		botPanel.add( stackTraceScroll, "grow" );
	}

	@Override
	protected void installListeners( JTable table, JScrollPane scrollPane )
	{
		super.installListeners( table, scrollPane );
		// Registers this panel so that row selection changes call valueChanged.
		table.getSelectionModel().addListSelectionListener( this );
	}

	@Override
	protected void configureMenu( MenuBuilder menu )
	{
		super.configureMenu( menu );
		menu.addAction( chooseOutputFile(), MenuBuilder.PRIORITY_HIGH );
		menu.addSeparator( MenuBuilder.PRIORITY_HIGH );
	}

	@Override
	protected void configureToolbar( ButtonBarBuilder builder )
	{
		super.configureToolbar( builder );
		builder.addAction( chooseOutputFile(), ButtonBarBuilder.PRIORITY_HIGH );
	}

	private TakeThreadDumpAction chooseOutputFile()
	{
		return ( (ThreadsView) getParentContainer() ).getThreadTree();
	}

	protected ThreadTableModel loadSettings()
	{
		return new ThreadTableModel( this );
	}

	@Override
	public ViewBase getActiveNode()
	{
		return getSettings();
	}

	@Override
	protected boolean shouldRefreshOnChange()
	{
		return true;
	}

	/**
	 * Reapplies column visibility to the table from the current settings.
	 */
	@Override
	protected void onActiveNodeChanged()
	{
		( (ThreadTableModel) getDataModel() ).updateColumns( getTable() );
	}

	@Override
	protected String getSortLabel()
	{
		return "Threads";
	}

	@Override
	protected boolean usesKeyListener()
	{
		return true;
	}

	@Override
	protected MonitorTableModel createModel()
	{
		return loadSettings();
	}
}
