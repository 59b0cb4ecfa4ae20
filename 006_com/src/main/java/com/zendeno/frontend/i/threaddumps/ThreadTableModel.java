/*
 * Table model behind the thread monitor, with one ThreadInfo2 per row across seven columns: name,
 * group, start, end, CPU time, creating thread and status. filterRows keeps only threads whose
 * state is enabled in the session's thread view settings. It also caches each known state in
 * lastStates, so getThreadState can still answer when a thread's state history is empty.
 * createColumn keeps the end time, CPU and creator column objects, so updateColumns can remove
 * them as settings, time type and agent interface require. updateColumns also puts the end time
 * column back after the start column.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchMatcher;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.monitor.MonitorTexts;
import com.zendeno.frontend.i.a.renderer.ColorCellRenderer;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;
import com.zendeno.session.view.ThreadsView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ThreadTableModel extends MonitorTableModel
{
	private static final int MIN_ROWS = 7;
	private static final int ROW_HEIGHT = 50;
	private static final int COL_NAME = 0;
	private static final int COL_GROUP = 1;
	private static final int COL_START = 2;
	private static final int COL_END = 3;
	private static final int COL_CPU = 4;
	private static final int COL_CREATOR = 5;
	private static final int COL_STATUS = 6;
	private static final int WIDTH_NAME = 100;
	private static final int WIDTH_GROUP = 100;
	private static final int WIDTH_TIME = 75;
	private static final int WIDTH_END_TIME = 75;
	private static final int WIDTH_CPU = 75;
	private static final int WIDTH_CREATOR = 150;
	private static final int WIDTH_STATUS = 80;

	/**
	 * Each renderer is shared by every cell of its column; the name and group columns both use
	 * nameRenderer.
	 */
	private TimeValueRenderer startTimeRenderer;
	private TimeValueRenderer endTimeRenderer;
	private TimeValueRenderer cpuTimeRenderer;
	private StyledCellRenderer nameRenderer;
	private StyledCellRenderer creatorRenderer;
	private ColorCellRenderer statusRenderer;

	private TableColumn endTimeColumn;
	private TableColumn cpuColumn;
	private TableColumn creatorColumn;

	/**
	 * Tracks whether endTimeColumn is currently in the table's column model, so updateColumns
	 * neither adds nor removes it twice.
	 */
	private boolean endTimeColumnShown = true;

	/**
	 * Stores the last known state per thread. Weak keys let an entry go once its ThreadInfo2 is no
	 * longer referenced elsewhere.
	 */
	private WeakHashMap lastStates = new WeakHashMap();
	private ThreadMonitorView owner;

	public ThreadTableModel( ThreadMonitorView owner )
	{
		super( owner );
		this.owner = owner;

		FrontendFrame frontend = (FrontendFrame) owner.getSession();
		// The three time renderers differ only in their boolean flags; all use millisecond
		// precision.
		startTimeRenderer = new TimeValueRenderer( frontend, true, true, false, TimePrecision.MILLISECONDS );
		endTimeRenderer = new TimeValueRenderer( frontend, true, false, false, TimePrecision.MILLISECONDS );
		cpuTimeRenderer = new TimeValueRenderer( frontend, false, false, false, TimePrecision.MILLISECONDS );
		nameRenderer = new StyledCellRenderer( 2, false, true );
		creatorRenderer = new StyledCellRenderer( 2, false, true );
		creatorRenderer.setStyledText( true );
		statusRenderer = new ColorCellRenderer();
	}

	@Override
	protected boolean matchesText( Object value, String filterText )
	{
		ThreadInfo2 threadInfo = (ThreadInfo2) value;
		// A thread matches when its name or its group matches the filter text, with the same false
		// flag passed to both checks.
		return SearchMatcher.matches( threadInfo.getThreadName(), filterText, false )
				|| SearchMatcher.matches( threadInfo.getGroupName(), filterText, false );
	}

	@Override
	public void setupTable( JTable table )
	{
		// Resetting the flag makes the next updateColumns treat the end time column as present.
		// Only live sessions update their columns here.
		endTimeColumnShown = true;
		super.setupTable( table );
		if ( ( (FrontendFrame) owner.getSession() ).getSessionControl().isLive() )
		{
			updateColumns( table );
		}
	}

	@Override
	public Object getValueAt( int row, int column )
	{
		// Rows past the end give null instead of throwing.
		if ( row >= getRowCount() )
		{
			return null;
		}

		// The renderers are shared across rows, so the search text is set on every call: the
		// selected row highlights the text from getPreferenceKey, and every other row clears it.
		if ( row == selectedRow )
		{
			nameRenderer.setSearchText( getPreferenceKey() );
			creatorRenderer.setSearchText( getPreferenceKey() );
		}
		else
		{
			nameRenderer.setSearchText( null );
			creatorRenderer.setSearchText( null );
		}

		ThreadInfo2 threadInfo = (ThreadInfo2) getRow( row );

		switch ( column )
		{
			case COL_NAME:
				return threadInfo.getThreadName();
			case COL_GROUP:
				return threadInfo.getGroupName();
			case COL_START:
				return threadInfo.getThreadStartTime();
			case COL_END:
				return threadInfo.getThreadEndTime();
			case COL_CPU:
				return threadInfo.getThreadCPUTime();
			case COL_CREATOR:
				return getCreatorText( threadInfo );
			case COL_STATUS:
				// A negative end time marks a thread that is still alive; any other value shows
				// DEAD.
				if ( threadInfo.getThreadEndTime() < 0 )
				{
					return getThreadState( threadInfo );
				}
				else
				{
					return ThreadState.DEAD;
				}
			default:
				throw new IllegalArgumentException( "column " + column );
		}
	}

	String getCreatorText( ThreadInfo2 threadInfo )
	{
		// Used for both display and sorting. JVMPI sessions always give "<not available>", and an
		// empty description from MonitorTexts becomes "<not recorded>".
		if ( isJvmpi() )
		{
			return "<not available>";
		}

		String result = MonitorTexts.describeThread( ( (FrontendFrame) owner.getSession() ).getSessionView(), threadInfo.getParentId(),
				true );
		return result.length() > 0 ? result : "<not recorded>";
	}

	private boolean isJvmpi()
	{
		return ( (FrontendFrame) owner.getSession() ).getSessionControl().getAgentInterface() == AgentInterface.JVMPI;
	}

	@Override
	public int getColumnCount()
	{
		return 7;
	}

	@Override
	public String getColumnName( int column )
	{
		switch ( column )
		{
			case COL_NAME:
				return "Name";
			case COL_GROUP:
				return "Group";
			case COL_START:
				return "Start time";
			case COL_END:
				return "End time";
			case COL_CPU:
				return "CPU time";
			case COL_CREATOR:
				return "Creating thread";
			case COL_STATUS:
				return "Status";
			default:
				throw new IllegalArgumentException( "column " + column );
		}
	}

	@Override
	public TableCellRenderer getColumnRenderer( int column )
	{
		switch ( column )
		{
			case COL_NAME:
			case COL_GROUP:
				return nameRenderer;
			case COL_START:
				return startTimeRenderer;
			case COL_END:
				return endTimeRenderer;
			case COL_CPU:
				return cpuTimeRenderer;
			case COL_CREATOR:
				return creatorRenderer;
			case COL_STATUS:
				return statusRenderer;
			default:
				throw new IllegalArgumentException( "column " + column );
		}
	}

	@Override
	protected int getColumnWidth( int column )
	{
		switch ( column )
		{
			case COL_NAME:
				return WIDTH_NAME;
			case COL_GROUP:
				return WIDTH_GROUP;
			case COL_START:
				return WIDTH_TIME;
			case COL_END:
				return WIDTH_END_TIME;
			case COL_CPU:
				return WIDTH_CPU;
			case COL_CREATOR:
				return WIDTH_CREATOR;
			case COL_STATUS:
				return WIDTH_STATUS;
			default:
				throw new IllegalArgumentException( "column " + column );
		}
	}

	@Override
	protected int getColumnMinWidth( int column )
	{
		// Every column has the same minimum width of 50.
		switch ( column )
		{
			default:
				return 50;
		}
	}

	@Override
	protected int getColumnMaxWidth( int column )
	{
		// Only the start, end, CPU and status columns get a maximum of 1000; the others return -1.
		switch ( column )
		{
			case COL_START:
			case COL_END:
			case COL_CPU:
			case COL_STATUS:
				return 1000;
			default:
				return -1;
		}
	}

	public void updateColumns( JTable table )
	{
		// With Swing's DefaultTableColumnModel, removing a column that is not present does
		// nothing, so the removals below can repeat across calls.
		TableColumnModel model = table.getColumnModel();

		if ( owner.getSettings().isShowDead() )
		{
			if ( !endTimeColumnShown )
			{
				// Re-adding appends the column at the end, then moves it to just after the start
				// column, found by its header name. With Name, Group, Start time and Status
				// present, the new column lands at index 4 and moves to index 3.
				model.addColumn( endTimeColumn );
				int targetPosition = model.getColumnIndex( getColumnName( COL_START ) ) + 1;
				model.moveColumn( model.getColumnCount() - 1, targetPosition );
				endTimeColumnShown = true;
			}
		}
		else
		{
			if ( endTimeColumnShown )
			{
				model.removeColumn( endTimeColumn );
				endTimeColumnShown = false;
			}
		}

		// The CPU column stays only when the session's time type is ESTIMATED_CPU.
		if ( ( (FrontendFrame) owner.getSession() ).getSession2().getTimeType() != TimeType.ESTIMATED_CPU )
		{
			model.removeColumn( cpuColumn );
		}

		if ( isJvmpi() )
		{
			model.removeColumn( creatorColumn );
		}
	}

	public ThreadInfo2 getThreadAt( int row )
	{
		return (ThreadInfo2) getRow( row );
	}

	public int findRow( Long id )
	{
		// Scans the rows in order by thread id; a null id never matches, so the result is -1.
		int rows = getRowCount();
		for ( int i = 0; i < rows; i++ )
		{
			if ( Long.valueOf( getThreadAt( i ).getThreadId() ).equals( id ) )
			{
				return i;
			}
		}

		return -1;
	}

	@Override
	protected TableColumn createColumn( int column )
	{
		TableColumn result = super.createColumn( column );

		// Keeps references to the optional columns so updateColumns can remove and re-add these
		// same column objects.
		if ( column == COL_END )
		{
			endTimeColumn = result;
		}
		else if ( column == COL_CPU )
		{
			cpuColumn = result;
		}
		else if ( column == COL_CREATOR )
		{
			creatorColumn = result;
		}

		return result;
	}

	@Override
	protected Comparator createComparator()
	{
		return new ThreadRowComparator( this );
	}

	@Override
	protected ArrayList filterRows( ArrayList rows )
	{
		ThreadsView settings = owner.getSettings();
		boolean showRunnable = settings.isShowRunnable();
		boolean showWaiting = settings.isShowWaiting();
		boolean showBlocked = settings.isShowBlocked();
		boolean showNet = settings.isShowNetIo();
		boolean showDead = settings.isShowDead();

		ArrayList result = new ArrayList();

		for ( Iterator i = rows.iterator(); i.hasNext(); )
		{
			ThreadInfo2 threadInfo = (ThreadInfo2) i.next();
			ThreadState state = getThreadState( threadInfo );
			// Null states are not cached, so a thread whose history is empty keeps its last known
			// state.
			if ( state != null )
			{
				lastStates.put( threadInfo, state );
			}

			// Dead threads (end time 0 or more) are kept only when showDead is set, and live
			// RUNNABLE threads need showRunnable. The other states are each checked against their
			// own flag. A live thread with no history and nothing cached has a null state and is
			// dropped.
			if ( threadInfo.getThreadEndTime() >= 0 && showDead
					|| threadInfo.getThreadEndTime() < 0 && state == ThreadState.RUNNABLE && showRunnable
					|| state == ThreadState.WAITING && showWaiting
					|| state == ThreadState.NET_IO && showNet || state == ThreadState.BLOCKED && showBlocked )
			{
				result.add( threadInfo );
			}
		}
		return result;
	}

	@Override
	protected int getDefaultSortColumn()
	{
		// Makes status the initial sort key; ThreadRowComparator defines the order of the states.
		return COL_STATUS;
	}

	ThreadState getThreadState( ThreadInfo2 threadInfo )
	{
		// For a live thread, the last byte of the state history is decoded with
		// ThreadState.fromId. An empty history falls back to the lastStates cache filled by
		// filterRows, which can give null.
		if ( threadInfo.getThreadEndTime() < 0 )
		{
			byte[] history = threadInfo.getStates();
			if ( history.length > 0 )
			{
				return ThreadState.fromId( history[history.length - 1] );
			}
			else
			{
				return (ThreadState) lastStates.get( threadInfo );
			}
		}
		else
		{
			return ThreadState.DEAD;
		}
	}
}
