/*
 * Table view of monitor usage statistics for one grouping, with rows built by UsageTableView and
 * an action that jumps to the monitor history. Selecting a row enables the mark action, which is
 * offered in both the toolbar and the context menu. markSelectedNode turns the selected row's key
 * into a filter value on the history view's column for the current grouping, then switches to that
 * view. Changes to the monitor statistics settings reset the table's custom columns and refresh
 * its visible rows.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.base.request.GroupBy;
import com.zendeno.core.base.state.Recording;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.UsageRecord;
import com.zendeno.frontend.sections.CallTracerListener;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.table.bar.ObjectListView;
import com.zendeno.frontend.monitor.stack.MonitorHistoryView;
import com.zendeno.frontend.monitor.stack.MonitorStackTable;
import com.zendeno.frontend.monitor.stack.MonitorStateFilter;
import com.zendeno.frontend.views.monitors.history.columns.MonitorClassColumn;
import com.zendeno.frontend.views.monitors.history.columns.MonitorIdColumn;
import com.zendeno.frontend.views.monitors.history.columns.WaitingThreadColumn;
import com.zendeno.frontend.monitor.usage.action.ShowInHistoryAction;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.statistics.ui.AbstractCalculateView;
import com.zendeno.frontend.d.b.calculation.CalculateAction;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.ui.display.grid.ContextMenuFactory;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.view.settings.ViewSettings;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UsageView extends ObjectListView implements CallTracerListener, ListSelectionListener
{
	/**
	 * Captures the digits of an "(id: N)" part; for example, "Lock (id: 42)" gives "42".
	 */
	private static final Pattern MONITOR_ID_PATTERN = Pattern.compile("\\(id: (\\d+)\\)");
	/**
	 * Captures the text before the last " [" that is followed by a "]", because the first group is
	 * greedy; for example, "worker-1 [main]" gives "worker-1".
	 */
	private static final Pattern THREAD_NAME_PATTERN = Pattern.compile("(.*) \\[.*\\]");

	private String name;
    private ShowInHistoryAction markAction;
	private GroupBy groupBy;

	public UsageView(final MonitorUsagePage model, CalculateAction updateAction, GroupBy groupBy)
	{
		super(model, updateAction);

		name = groupBy.getName();
		this.groupBy = groupBy;
		// name and groupBy are assigned before init(), because createUsageModel and getRowClass
		// read them.
		init();
	}

	public MonitorStatisticsSettings getSettings()
	{
		return getEventBus().getMonitorSettings();
	}

	@Override
	public synchronized void onChanged(SettingsChangeEvent e)
	{
		super.onChanged(e);
		// Only the monitor statistics settings affect this table; any other settings change stops
		// after the super call.
		if (e.getName().equals(getSettings().getIdentifier()))
		{
			UsageTableView tableModel = (UsageTableView) getTableModel();
			tableModel.resetCustomColumns();
			tableModel.refreshVisibleRows();
		}
	}

	protected MonitorUsagePage getModel()
	{
		// Uses super.getCalculateView because the getCalculateView override below calls back into
		// this method.
		return (MonitorUsagePage) super.getCalculateView();
	}

	public MonitorsSection getSession()
	{
		// Calls super.getParentGroup because getParentGroup is overridden to call this method.
		return (MonitorsSection) super.getParentGroup();
	}

	public GroupBy getGroupBy()
	{
		return groupBy;
	}

	public ShowInHistoryAction getMarkAction()
	{
		return markAction;
	}

	protected UsageTableView createUsageModel()
	{
		return new UsageTableView(this, name);
	}

	@Override
	public String getTitle()
	{
		return MonitorUsagePage.title;
	}

	@Override
	protected void setRows(List list)
	{
		super.setRows(list);
	}

	@Override
	protected synchronized boolean writeHtml(PrintWriter writer, File imageDir)
	{
		return super.writeHtml(writer, imageDir);
	}

	@Override
	protected ContextMenuFactory createContextMenu()
	{
		return new UsageDetailView(this);
	}

	@Override
	protected void initializeModel()
	{
		super.initializeModel();
		// markAction stays null until this runs, and both getMarkAction and setHasSelection use
		// it.
		markAction = new ShowInHistoryAction(this);
	}

	@Override
	protected void setupListeners()
	{
		super.setupListeners();
		getTable().getSelectionModel().addListSelectionListener(this);
	}

	@Override
	protected boolean isSelectRowOnPopup()
	{
		return true;
	}

	@Override
	protected void addMenuItems(MenuBuilder b)
	{
		b.addAction(markAction, MenuBuilder.PRIORITY_LOW);
		b.addSpacer(MenuBuilder.PRIORITY_LOW);
		super.addMenuItems(b);
	}

	@Override
	protected void addToolbarButtons(ToolBarBuilder b)
	{
		super.addToolbarButtons(b);
		b.addPlainButton(markAction, ToolBarBuilder.PRIORITY_LOW);
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Selection events fired while the model is updating are ignored, so replacing rows does
		// not toggle the action.
		if (!((UsageTableView) getTableModel()).isUpdating())
		{
			setHasSelection(getTable().getSelectedRow() > -1);
		}
	}

	@Override
	protected void setHasSelection(boolean hasSelection)
	{
		super.setHasSelection(hasSelection);
		markAction.setEnabled(hasSelection);
	}

	public void markSelectedNode()
	{
		// Does nothing when no row is selected.
		int row = getTable().getSelectedRow();
		if (row < 0)
		{
			return;
		}

		MonitorsSection section = getSession();
		MonitorHistoryView monitorHistory = section.getMonitorHistoryView();
		MonitorStackTable stackTrackTable = ((MonitorStackTable) monitorHistory.getTableModel());
		// Picks the history column that matches the grouping. An unsupported grouping throws here,
		// before the filter is touched.
		ColumnBase<ProfileEvent> column = stackTrackTable.getColumnOfType(getRowClass());
		// The row's key is reduced to the value the history column holds: with MONITORS, "Lock
		// (id: 42)" sets the id filter to "42".
		UsageRecord node = getTableModel().getRow(row);
		((MonitorStateFilter) monitorHistory.getFilter()).setValue(column, extractKey(node.getKey()));
		// The filter is set before the history view is shown.
		section.showHistory(monitorHistory);
	}

	private String extractKey(String key)
	{
		// Monitor classes, and any other grouping, pass the key through unchanged.
		switch (groupBy)
		{
			case MONITORS:
				return matchGroup(MONITOR_ID_PATTERN, key);
			case THREADS:
				return matchGroup(THREAD_NAME_PATTERN, key);
			default:
				return key;
		}
	}

	private String matchGroup(Pattern pattern, String key)
	{
		Matcher matcher = pattern.matcher(key);
		// find searches anywhere in the key. Without a match, the whole key is returned after a
		// note is printed to standard error.
		if (matcher.find())
		{
			return matcher.group(1);
		}
		else
		{
			System.err.println("pattern not found");
			return key;
		}
	}

	private Class<? extends ColumnBase<ProfileEvent>> getRowClass()
	{
		switch (groupBy)
		{
			case MONITORS:
				return MonitorIdColumn.class;
			case THREADS:
				return WaitingThreadColumn.class;
			case MONITOR_CLASSES:
				return MonitorClassColumn.class;
			default:
				// Only monitors, threads and monitor classes have a history column; any other
				// value throws with its name.
				throw new RuntimeException(groupBy.toString());
		}
	}

	@Override
	public boolean supports(Recording.RecordedState state)
	{
		// Whether a recorded state is supported is decided by the owning page.
		return getModel().supports(state);
	}

	@Override
	public ViewSettings getCurrentItem()
	{
		return getSettings();
	}

	@Override
	protected AbstractCalculateView getCalculateView()
	{
		return getModel();
	}

	@Override
	protected SortableTableModel2 createModel()
	{
		return createUsageModel();
	}

	@Override
	public FilterSectionPanel getParentGroup()
	{
		return getSession();
	}
}
