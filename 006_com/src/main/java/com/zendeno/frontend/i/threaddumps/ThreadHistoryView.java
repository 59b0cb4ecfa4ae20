/*
 * Hosts the thread history bar chart and supplies its rows, graph canvas, filter bar, popup menu
 * and toolbar and menu actions. Rows come from the profile data's thread stats, with each
 * ThreadInfo2 wrapped in a ThreadHistoryEntry. The graph calls back into this panel through
 * removeRows to read display settings. When the panel is shown during a running session, it asks
 * the session controller for thread descriptions.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model2.ListItem;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.core.model2.ThreadHistoryEntry;
import com.zendeno.core.model.CounterSource;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.d.b.charts.TimelinePanel;
import com.zendeno.frontend.viewsettings.AbstractTimeAxisSettings;
import com.zendeno.frontend.viewsettings.ThreadsHistorySettings;
import com.zendeno.frontend.views.ThreadsView;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.threaddumps.actions.TakeThreadDumpAction;
import com.zendeno.frontend.ui.FilterPanel;
import com.zendeno.frontend.chart.bars.AbstractPopupHost;
import com.zendeno.frontend.chart.bars.BarPanel;
import com.zendeno.session.Session;
import com.zendeno.session.view.MethodsView;
import com.zendeno.session.view.TimelineView;

import java.util.List;

public class ThreadHistoryView extends BarPanel implements ViewKeys
{
	private static final String HISTORY_KEY = "zendeno.views.threads.history";

	/**
	 * One instance is shared by every panel and returned whenever the frame has no session
	 * configuration, so callers of removeRows never receive null.
	 */
	private static final MethodsView EMPTY_OPTIONS = new MethodsView();

	public ThreadHistoryView( ThreadsView owner )
	{
		super( owner );
		setPanelName( "Thread History" );
	}

	@Override
	protected FilterPanel createFilterBar()
	{
		return new ThreadUsagesView( this );
	}

	@Override
	protected List getRows( ProfileData data )
	{
		return data.getThreadStats();
	}

	protected ThreadHistoryEntry createEntry( ThreadInfo2 infoData )
	{
		return new ThreadHistoryEntry( infoData );
	}

	protected ThreadHistoryEntry castEntry( Object o )
	{
		return (ThreadHistoryEntry) o;
	}

	@Override
	public String getPanelTitle()
	{
		return HISTORY_KEY;
	}

	@Override
	public String getDefaultFileName()
	{
		return "ThreadHistory";
	}

	@Override
	protected void layoutPanel()
	{
		super.layoutPanel();
	}

	@Override
	public void onShow()
	{
		super.onShow();
		ProfilingSessionController controller = ( (FrontendFrame) getSession() ).getSessionControl();
		// Thread descriptions are requested only when the session is running and getDefaultAction
		// is false; the busy cursor is set before the request is sent.
		if ( controller.isRunning() && !controller.getDefaultAction() )
		{
			setBusyCursor();
			controller.requestThreadDescriptions();
		}
	}

	/**
	 * Returns the session's MethodsView. The same object serves as getViewMode and getViewSettings
	 * and holds the tooltip and thread group flags that the graph reads.
	 */
	public MethodsView removeRows()
	{
		Session config = ( (FrontendFrame) getSession() ).getSession2();
		if ( config == null )
		{
			return EMPTY_OPTIONS;
		}

		return config.getMethodsView();
	}

	protected ThreadMenu syncRows()
	{
		return new ThreadMenu( this );
	}

	@Override
	public boolean isViewEnabled( String tag )
	{
		// && binds tighter than ||, so "monitorHistory" counts only while tooltips are enabled.
		// Every tag also needs the panel to be showing; for example, "telemetry" on a hidden panel
		// gives false.
		return ( tag.equals( "threads" ) ||
				tag.equals( "telemetry" ) ||
				tag.equals( "monitorHistory" ) && removeRows().isShowTooltips() ) && isShowing();
	}

	public synchronized void rebuildVisibleRows()
	{
		// Passes the parent ThreadsView's current thread set and true to scheduleUpdate, while
		// holding this panel's lock.
		scheduleUpdate( ( (ThreadsView) getParentContainer() ).getThreads(), true );
	}

	protected ThreadHistoryGraph createGraph()
	{
		return new ThreadHistoryGraph( this );
	}

	@Override
	protected AbstractTimeAxisSettings createTimeAxisSettings()
	{
		return new ThreadsHistorySettings( (FrontendFrame) getSession() );
	}

	@Override
	protected void configureMenu( MenuBuilder menu )
	{
		super.configureMenu( menu );
		menu.addAction( getHelpLink(), MenuBuilder.PRIORITY_HIGH );
		menu.addSeparator( MenuBuilder.PRIORITY_HIGH );
	}

	@Override
	protected void configureToolbar( ButtonBarBuilder builder )
	{
		super.configureToolbar( builder );
		builder.addAction( getHelpLink(), ButtonBarBuilder.PRIORITY_HIGH );
	}

	private TakeThreadDumpAction getHelpLink()
	{
		// Returns the parent container's thread dump action, which is added to both the menu and
		// the toolbar.
		return ( (ThreadsView) getParentContainer() ).getThreadTree();
	}

	@Override
	protected AbstractPopupHost createPopupMenu2()
	{
		// A new ThreadMenu is built on each call.
		return syncRows();
	}

	@Override
	public TimelineView getViewMode()
	{
		return removeRows();
	}

	@Override
	protected ListItem toRowOf( Object o )
	{
		return castEntry( o );
	}

	@Override
	protected ListItem toRow( CounterSource callTree )
	{
		// The counter source must be a ThreadInfo2; otherwise the cast throws ClassCastException.
		return createEntry( (ThreadInfo2) callTree );
	}

	@Override
	public MethodsView getViewSettings()
	{
		return removeRows();
	}

	@Override
	protected TimelinePanel createCanvas()
	{
		return createGraph();
	}
}
