/*
 * Base for tree tabs that show profiling objects taken from a data source, optionally highlighted
 * by a filter. New object lists are handed over through `showObjects`, which defers to the
 * application's later-run queue and wraps the model update in the overridable
 * `onBeforeShow`/`onAfterShow` hooks. Refreshing, statistics and the table model (an
 * `ObjectTreeTable` bound to this tab) are layered on the generic tree tab.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.framework.view.ColumnSpec;
import com.zendeno.frontend.framework.view.data.DataSource;
import com.zendeno.frontend.framework.view.data.filter.ObjectFilter;
import com.zendeno.frontend.framework.view.tree.TreeDataModel;
import com.zendeno.frontend.framework.view.tree.TreeTab;
import com.zendeno.frontend.framework.view.tree.TreeTable;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.app.details.DetailSource;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.ui.ViewContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractObjectTab<M extends TreeDataModel> extends TreeTab<ProfilingSession, M>
{
	public static final String SELECTED_PROPERTY = "selected";

	private DataSource source;
	private ObjectFilter filter;
	private boolean autoRefresh = true;

	public AbstractObjectTab(DataSource<ProfilingSession> source, ObjectFilter filter)
	{
		super(source.getContext());
		this.source = source;
		this.filter = filter;
	}

	/**
	 * This constructor leaves `source` and `filter` null, so `getFilter` and `getDataSource`
	 * return null and `addStatistics` adds no source rows.
	 */
	public AbstractObjectTab(ViewContext owner)
	{
		super(owner);
	}

	protected String getTitle()
	{
		return source.getName();
	}

	public void clearTree()
	{
		getTreeModel().reset();
	}

	/**
	 * The inherited refresh runs only when auto-refresh is off. The view is then always updated,
	 * and the property change goes from false to true so listeners always see a change.
	 */
	public void refresh()
	{
		if (!isAutoRefresh())
			super.refresh();
		updateView();
		firePropertyChange(SELECTED_PROPERTY, false, true);
	}

	public ObjectFilter getFilter()
	{
		return filter;
	}

	/**
	 * The tree selection is cleared before the objects are replaced, so no selected row outlives
	 * the old model.
	 */
	public void showObjects(final ArrayList<?> objects)
	{
		FrontendApplication.runLater(new Runnable()
		{
			public void run()
			{
				onBeforeShow();
				getTree().clearSelection();
				getTreeModel().setObjects(objects);
				onAfterShow();
			}
		});
	}

	public void setAutoRefresh(boolean autoRefresh)
	{
		this.autoRefresh = autoRefresh;
	}

	/**
	 * Rows are added in a fixed order: this tab's name, then the inherited statistics, then any
	 * source statistics.
	 */
	protected void addStatistics(List<ColumnSpec> statisticsList)
	{
		statisticsList.add(new ColumnSpec("Statistics", getName()));
		super.addStatistics(statisticsList);
		if (source != null)
			statisticsList.addAll(Arrays.asList(source.getStatistics()));
	}

	protected void onBeforeShow()
	{
	}

	protected void onAfterShow()
	{
	}

	protected DataSource getDataSource()
	{
		return source;
	}

	public DetailSource getDetailSource()
	{
		return null;
	}

	protected void onDispose()
	{
	}

	protected TreeTable createTableModel()
	{
		return new ObjectTreeTable(this);
	}

	protected boolean isAutoRefresh()
	{
		return autoRefresh;
	}
}
