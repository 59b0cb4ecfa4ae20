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
import com.zendeno.frontend.views.threaddumps.actions.ThreadsAction;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.options.ThreadMonitorOptions;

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

/**
 * Table of threads with a bottom panel showing the creation stack trace of the selected thread.
 */
public class ThreadMonitorView extends TableMonitorPanel
		implements ViewKeys, ListSelectionListener
{
	private static final String MONITOR_KEY = "zendeno.views.threads.monitor";

	private ThreadsMonitorSettings monitorOptions;
	StackTraceList stackTraceView;
	private JScrollPane stackTraceScroll;

	public ThreadMonitorView( ThreadsView owner )
	{
		super( owner );
		setTitle( "Thread Monitor" );
	}

	@Override
	public void onShow()
	{
		super.onShow();
		onActiveNodeChanged();
	}

	@Override
	public void onLoad()
	{
		( (ThreadTableModel) getDataModel() ).setupTable( getTable() );
		// The detail panel is hidden when the profiling interface is JVMPI.
		setDetailVisible( ( (FrontendFrame) getSession() ).getSessionControl().getAgentInterface() != AgentInterface.JVMPI );
	}

	@Override
	public int getMaxRows()
	{
		return ( (FrontendFrame) getSession() ).getThreadLimit();
	}

	@Override
	public void onActivate()
	{
		super.onActivate();
		ProfilingSessionController controller = ( (FrontendFrame) getSession() ).getSessionControl();
		if ( controller.isRunning() && !controller.getDefaultAction() )
		{
			markPending();
			controller.requestThreadDescriptions();
		}
	}

	@Override
	public void valueChanged( ListSelectionEvent e )
	{
		DefaultListModel model = new DefaultListModel();
		int selectedRow = getTable().getSelectedRow();

		// With no selection an empty model is set, clearing the stack trace list.
		if ( selectedRow > -1 )
		{
			ThreadInfo2 threadInfo = ( (ThreadTableModel) getDataModel() ).getThreadAt( selectedRow );
			StackTraceFormatter.fillFromFrameIds( ( (FrontendFrame) getSession() ).getSessionView(), model, threadInfo.getCreationStack() );
		}

		stackTraceView.setModel( model );
	}

	@Override
	public ViewSettingsDialogBase createDataModel()
	{
		// Settings are created lazily and only once the view is loaded; before that null is
		// returned.
		if ( monitorOptions == null && isLoaded() )
		{
			monitorOptions = new ThreadsMonitorSettings( (FrontendFrame) getSession() );
		}

		return monitorOptions;
	}

	@Override
	public String getViewKey()
	{
		return MONITOR_KEY;
	}

	@Override
	public String getDefaultFileName()
	{
		return "ThreadMonitor";
	}

	public ThreadMonitorOptions getSettings()
	{
		return ( (FrontendFrame) getSession() ).getSession2().getThreadMonitorOptions();
	}

	@Override
	public boolean isViewEnabled( String tag )
	{
		return tag.equals( "threads" ) && isShowing();
	}

	/**
	 * Copies the owner's thread set and hands it to the Swing event thread for the table update; a
	 * null set clears the rows at once.
	 */
	public synchronized void storeSettings()
	{
		JTable table = getTable();
		Set threads = ( (ThreadsView) getOwnerView() ).getThreads();
		if ( threads == null )
		{
			clearRows();
			return;
		}

		final Iterator i = threads.iterator();
		final ArrayList resultList = new ArrayList();
		while ( i.hasNext() )
		{
			resultList.add( (ThreadInfo2) i.next() );
		}

		SwingUtilities.invokeLater( new ThreadRowsUpdater( this, table, resultList ) );
	}

	@Override
	protected void createStackView()
	{
		super.createStackView();
		stackTraceView = new StackTraceList( (FrontendFrame) getSession() );
		stackTraceScroll = stackTraceView.installMouseListener();
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();

		JPanel botPanel = getBottomPanel();
		botPanel.setLayout( new MigLayout( "insets 0, wrap", "[grow]", "[][grow]" ) );
		botPanel.add( new JLabel( "Filtered stack trace for thread creation:" ), "gapleft 5" );
		botPanel.add( stackTraceScroll, "grow" );

		finishLayout();
	}

	@Override
	protected void addSelectionListener()
	{
		super.addSelectionListener();
		getTable().getSelectionModel().addListSelectionListener( this );
	}

	@Override
	protected void addControls( MenuBuilder menu )
	{
		super.addControls( menu );
		menu.addItem( chooseOutputFile(), MenuBuilder.PRIORITY_HIGH );
		menu.addSeparator( MenuBuilder.PRIORITY_HIGH );
	}

	@Override
	protected void configureToolbar( ButtonBarBuilder builder )
	{
		super.configureToolbar( builder );
		builder.addAction( chooseOutputFile(), ButtonBarBuilder.PRIORITY_HIGH );
	}

	private ThreadsAction chooseOutputFile()
	{
		return ( (ThreadsView) getOwnerView() ).getSnapshot();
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
	protected boolean isSearchable()
	{
		return true;
	}

	@Override
	protected MonitorTableModel createModel()
	{
		return loadSettings();
	}
}
