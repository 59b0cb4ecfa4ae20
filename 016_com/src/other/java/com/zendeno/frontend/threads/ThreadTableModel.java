package com.zendeno.frontend.threads;

import com.zendeno.core.config.SessionType;
import com.zendeno.core.config.cpu.CpuRecordingMode;
import com.zendeno.core.dump.ThreadInfo;
import com.zendeno.core.dump.ThreadState;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.ui.views.table.ObjectTableColumn;
import com.zendeno.frontend.ui.views.table.ObjectTableModel;
import com.zendeno.frontend.ui.views.table.TableView;
import com.zendeno.frontend.threads.columns.CpuTimeColumn;
import com.zendeno.frontend.view.threads.columns.DaemonColumn;
import com.zendeno.frontend.view.threads.columns.IdColumn;
import com.zendeno.frontend.view.threads.columns.MonitorColumn;
import com.zendeno.frontend.view.threads.columns.NameColumn;
import com.zendeno.frontend.view.threads.columns.StateColumn;
import com.zendeno.frontend.view.threads.columns.StateTimeColumn;
import com.zendeno.session.settings.ThreadStateFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * {@link javax.swing.table.TableModel} for the table in the thread views.
 */
public class ThreadTableModel extends ObjectTableModel<ThreadInfo>
{
	/**
	 * Remembers the last known state of each thread; weak keys let entries vanish once a
	 * ThreadInfo is no longer referenced elsewhere.
	 */
	private WeakHashMap<ThreadInfo, ThreadState> stateCache = new WeakHashMap<ThreadInfo, ThreadState>();

	public ThreadTableModel(ThreadMonitorPanel panel)
	{
		super(panel);
	}

	/**
	 * Column set depends on panel settings at build time, so a change in state tracking, CPU mode
	 * or session type needs a rebuild to show.
	 */
	@Override
	protected void addColumns(List<ObjectTableColumn<ThreadInfo>> retVal)
	{
		super.addColumns(retVal);
		ThreadMonitorPanel panel = getPanel();
		retVal.add(new NameColumn(panel).setFirstColumn(true));
		retVal.add(new StateColumn(panel));
		retVal.add(new IdColumn(panel));
		if (getPanel().isThreadStateTracked())
			retVal.add(new StateTimeColumn(panel));
		if (getPanel().getCpuRecordingMode() == CpuRecordingMode.ESTIMATED_CPU)
			retVal.add(new CpuTimeColumn(panel));
		// JFR sessions get no monitor column.
		if (((MainFrame) getPanel().getFrame()).getSessionManager().getSessionType() != SessionType.JFR)
			retVal.add(new MonitorColumn(panel));
		// The daemon column is always added last and flagged as the last column.
		retVal.add(new DaemonColumn(panel).setLastColumn(true));
	}

	public ThreadMonitorPanel getPanel()
	{
		return (ThreadMonitorPanel) super.getView();
	}

	/**
	 * Finds the row index that contains the thread with the given thread id
	 * @param threadId thread id
	 * @return row index or -1 if not found
	 */
	public int findRowByThreadId(long threadId)
	{
		int rowCount = getRowCount();
		// Linear scan over all rows; the first matching thread id wins if ids repeat.
		for (int i = 0; i < rowCount; i++)
		{
			if (getObjectAt(i).getThreadId() == threadId)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<? extends ThreadInfo> getVisibleObjects()
	{
		ThreadStateFilters stateFilters = getPanel().getStateFilters();
		boolean showRunnable = stateFilters.isShowRunnable(),
		showWaiting = stateFilters.isShowWaiting(),
		showBlocked = stateFilters.isShowBlocked(),
		showNetIo = stateFilters.isShowNetIo(),
		showTerminated = stateFilters.isShowTerminated();

		ArrayList<ThreadInfo> retVal = new ArrayList<ThreadInfo>();
		// Also refreshes the state cache as a side effect, so a state seen here is still available
		// when a later cycle reports none.
		for (ThreadInfo threadInfo: getAllObjects())
		{
			ThreadState threadState = threadState(threadInfo);
			if (threadState != null)
			{
				stateCache.put(threadInfo, threadState);
			}
			// A thread with an end time of zero or more counts as terminated and is shown only by
			// the terminated filter; runnable is checked only for live threads, while waiting, net
			// I/O and blocked are tested without regard to end time. A thread with no current or
			// cached state is shown only if terminated and that filter is on.
			if (threadInfo.getThreadEndTime() >= 0 && showTerminated ||
					(threadInfo.getThreadEndTime() < 0 && threadState == ThreadState.RUNNABLE && showRunnable) ||
					threadState == ThreadState.WAITING && showWaiting ||
					threadState == ThreadState.NET_IO && showNetIo ||
					threadState == ThreadState.BLOCKED && showBlocked)
				retVal.add(threadInfo);
		}
		return retVal;
	}

	/**
	 * Returns the current thread state or, if it is unknown for the current update cycle,
	 * the last known state.
	 * @param threadInfo thread info object
	 * @return the thread state
	 */
	public ThreadState threadState(ThreadInfo threadInfo)
	{
		// The current state takes precedence; the cache is used only when this cycle has none, and
		// may itself return null.
		ThreadState t = threadInfo.getCurrentState();
		if (t != null)
			return t;
		return stateCache.get(threadInfo);
	}

	/**
	 * Is there a column depending on the {@link ThreadMonitorPanel#isThreadStateTracked()} property?
	 * @return if there is a column depending on the {@link ThreadMonitorPanel#isThreadStateTracked()} property?
	 */
	public boolean hasOptionalColumn()
	{
		// True when the state time column is present, which lets the panel detect that columns no
		// longer match isThreadStateTracked.
		return getColumn(StateTimeColumn.class) != null;
	}

    @Override
    public String getObjectColumnName() {
        return Messages.getString("threads.column");
    }

	@Override
	public TableView getView()
	{
		return getPanel();
	}
}
