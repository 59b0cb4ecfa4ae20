/*
 * Draws the thread-state bar chart for the thread history panel. On hover, it shows the monitor
 * events recorded for a thread at the hovered time. updateHover maps the mouse point to a row and
 * a time and checks that time against the thread's recorded lifetime. It then asks the locking
 * history graph in the Monitors section for an event group, which it passes either to a lazily
 * created ThreadDumpAction popup or to a text tooltip. updateHover, clearHover and getToolTipText
 * share the fields tooltipText, lastRow and popup, and clearHover runs whenever the point leaves a
 * valid bar so stale text and popups do not linger.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model2.ItemFilter;
import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;
import com.zendeno.core.model.ThreadStateType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.locking.LockEventGroup;
import com.zendeno.frontend.locking.LockingHistoryGraph;
import com.zendeno.frontend.chart.bars.BarView;

import java.awt.Point;

public class ThreadHistoryGraph extends BarView
{
	private ThreadHistoryView view;
	private ThreadDumpAction popup;
	/**
	 * Holds the time value of the last point a popup was shown for, not a row index; -1 means
	 * none, which makes the next hit refresh the popup.
	 */
	private int lastRow = -1;
	/**
	 * When non-null, this text replaces the default tooltip from BarView.
	 */
	private String tooltipText;

	public ThreadHistoryGraph( ThreadHistoryView view )
	{
		super( view );

		this.view = view;

		initComponents();
	}

	@Override
	protected void updateHover( Point p )
	{
		super.updateHover( p );

		if ( !view.removeRows().isShowTooltips() )
		{
			return;
		}

		// Cleared up front so every early return below falls back to the default tooltip.
		tooltipText = null;

		int row = getRowAt( p );
		if ( row < 0 )
		{
			clearHover();
			return;
		}

		// y is the row's top edge in viewport pixels. With computeScales() giving 20, row 2 and no
		// scrolling, y is 40, and only p.y from 46 to 53 counts as on the bar.
		int y = row * computeScales() - getChart().getVerticalValue();
		// only the bar area inside the row reacts to hovering
		if ( p.y < y + 6 || p.y >= y + 8 + 6 )
		{
			clearHover();
			return;
		}

		// x is the hovered time: the value under the pointer, offset by getInitialZoom, which
		// returns the session view's time in seconds.
		int x = pixelToValue( p.x ) + getInitialZoom();
		ThreadHistoryEntry entry = (ThreadHistoryEntry) getRow( row );
		int[] horizontalCurve = entry.getHistory().getTimes();
		ThreadInfo2 threadInfo = entry.getThreadInfo();
		// End times are divided by 10000 to compare with x. Integer division truncates toward
		// zero, so any end time from -9999 to 9999 gives 0, and the current session time is used
		// instead.
		int endTime = (int) ( threadInfo.getThreadEndTime() / 10000L );
		if ( endTime == 0 )
		{
			endTime = ( (FrontendFrame) getSession() ).getSessionView().getCurrentTime();
		}

		// Only points strictly after the first recorded time and no later than the end time go on
		// to the event lookup.
		if ( horizontalCurve == null || horizontalCurve.length == 0 || horizontalCurve[0] >= x || endTime < x )
		{
			clearHover();
			return;
		}

		// The Monitors section's monitor panel model must be a LockingHistoryGraph, or this cast
		// throws.
		LockingHistoryGraph lockingGraph = (LockingHistoryGraph) ( (MonitorsView) ( (FrontendFrame) getSession() ).getSessionView().findSection(MonitorsView.class) ).getMonitorPanel().getModel();

		// x is multiplied back by 10000 so the lookup uses the same scale as the thread end time.
		LockEventGroup eventGroup = lockingGraph.findEventGroup( threadInfo.getThreadId(), x * 10000L );
		if ( eventGroup == null )
		{
			clearHover();
			if ( ( (FrontendFrame) getSession() ).getSessionControl().isProbeAttached() )
			{
				tooltipText = "No monitor events have been recorded here";
			}
			else
			{
				tooltipText = "<html>No monitor events have been recorded. Please go to<br><b>Monitors->Locking History Graph</b><br>and record monitor data to show stack traces in tool tips.";
			}
		}
		else
		{
			// The popup is rebuilt only when the hovered time changes, so mouse moves within the
			// same time value do not reset its traces.
			if ( lastRow != x )
			{
				if ( popup == null )
				{
					popup = new ThreadDumpAction( lockingGraph );
				}

				popup.setTraces( eventGroup );

				// A popup that is visible with its button selected stays where it is. Otherwise it
				// is shown at the pointer, converted to screen coordinates through the viewport.
				if ( !popup.isButtonSelected() || !popup.isPopupVisible() )
				{
					Point locationOnScreen = getChart().getViewport().getLocationOnScreen();
					popup.showPopup( locationOnScreen.x + p.x, locationOnScreen.y + p.y );
				}

				lastRow = x;
			}
		}
	}

	@Override
	protected boolean isHoverEnabled()
	{
		// Hovering counts as enabled only while the event popup exists and is showing.
		return popup != null && popup.isPopupVisible();
	}

	@Override
	protected void clearSelection()
	{
		super.clearSelection();
		clearHover();
	}

	private void clearHover()
	{
		tooltipText = null;
		lastRow = -1;

		// A selected popup button keeps the popup open after the pointer leaves the bar.
		boolean retaining = popup != null && popup.isButtonSelected();
		if ( popup != null && popup.isPopupVisible() && !retaining )
		{
			popup.hidePopup();
		}
	}

	@Override
	public String getToolTipText( Point p )
	{
		if ( tooltipText != null )
		{
			return tooltipText;
		}

		return super.getToolTipText( p );
	}

	@Override
	protected String getLabelText()
	{
		return "Threads";
	}

	@Override
	protected ThreadStateType[] getSegmentInfos()
	{
		return ThreadState.values();
	}

	@Override
	protected ThreadStateType[] getBarInfos()
	{
		return ThreadState.activeStates;
	}

	@Override
	protected ThreadStateType getInfo( int segmentType )
	{
		return ThreadState.fromId( segmentType );
	}

	@Override
	protected ThreadStateType getEmptyInfo()
	{
		return ThreadState.RUNNABLE;
	}

	@Override
	public int getInitialZoom()
	{
		// This is the offset that updateHover adds to pixel-derived values.
		return ( (FrontendFrame) getSession() ).getSessionView().getTimeInSeconds();
	}

	@Override
	public String getRowLabel( ItemFilter entry )
	{
		// Name and group are both escaped so their characters cannot break the StyledLabelUtil
		// markup. With the group shown, thread "main" in group "system" gives "main
		// {[system]:f:(128,128,128)}".
		StringBuilder result = new StringBuilder();
		result.append( StyledLabelUtil.escape( entry.getName() ) );

		if ( view.removeRows().isShowThreadGroup() )
		{
			ThreadHistoryEntry threadHistoryEntry = (ThreadHistoryEntry) entry;
			ThreadInfo2 threadInfo = threadHistoryEntry.getThreadInfo();
			result.append( " {[" );
			result.append( StyledLabelUtil.escape( threadInfo.getGroupName() ) );
			result.append( "]:f:(128,128,128)}" );
		}

		return result.toString();
	}
}
