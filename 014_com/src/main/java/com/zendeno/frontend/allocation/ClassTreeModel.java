/*
 * Shows the class table of an allocation comparison and the two class detail actions tied to it.
 * initExtras creates a ClassDetailView and a ClassDetailModel. Both the toolbar menu and the
 * ClassTreePanel context menu offer them, and updateEnabled switches them together with the
 * table's state. Rows come from the ClassTreeSource host, which also supplies the aggregation
 * level and is exposed as the auto-updatable host.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.analysis.comparison.ParameterValue;
import com.zendeno.frontend.analysis.comparison.allocation.detail.ClassDetailModel;
import com.zendeno.frontend.analysis.comparison.allocation.detail.ClassDetailView;
import com.zendeno.frontend.analysis.comparison.treeview.hotspot.HotSpotView;
import com.zendeno.frontend.treeview.hotspot.SpotTableModel;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.settings.compare.ObjectsComparisonSettings;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.ObjectsComparisonViewSettings;

import java.util.ArrayList;

public class ClassTreeModel extends HotSpotView
{
	/**
	 * Lazily built settings panel; it is null until getView runs while the view is available.
	 */
	private ObjectsComparisonSettings view;
	private ClassDetailView detailView;
	private ClassDetailModel detailModel;

	public ClassTreeModel(ClassTreeSource host)
	{
		super(host);
	}

	@Override
	public NoticeComponent getView()
	{
		// Created once, on the first call made while available; later calls reuse it.
		if (view == null && isAvailable())
			view = new ObjectsComparisonSettings((AnalysisHost) getAnalysisHost());
		return view;
	}

	public ClassTreeSource getDataSource()
	{
		return (ClassTreeSource) super.getHost();
	}

	public ClassDetailView getDetailView()
	{
		return detailView;
	}

	public ClassDetailModel getDetailModel()
	{
		return detailModel;
	}

	public ObjectsComparisonViewSettings getOptions()
	{
		return ProfilerConfig.getInstance().getOptions().getObjectsSettings();
	}

	@Override
	public String getTitle()
	{
		return "Classes";
	}

	protected SpotTableModel createSpotTableModel()
	{
		return new ClassTableModel(this);
	}

	@Override
	protected AggregationLevel getAggregation()
	{
		return getDataSource().getAggregationLevel();
	}

	@Override
	protected void initExtras()
	{
		super.initExtras();
		detailView = new ClassDetailView(this);
		detailModel = new ClassDetailModel(this);
	}

	@Override
	protected boolean isSortable()
	{
		return true;
	}

	@Override
	protected void populateMenu(MenuBuilder menu)
	{
		// Inherited entries come first, then the two detail actions and a separator in the default
		// group.
		super.populateMenu(menu);

		menu.addItem(detailView, MenuBuilder.DEFAULT_GROUP);
		menu.addItem(detailModel, MenuBuilder.DEFAULT_GROUP);
		menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
	}

	@Override
	protected ContextMenuBuilder createSelection()
	{
		return new ClassTreePanel(this);
	}

	public AllocationRow getSelectedClassRow()
	{
		// getSelectedRow gives -1 when nothing is selected, which maps to a null row here.
		int row = getTable().getSelectedRow();
		if (row == -1)
			return null;
		else
			return (AllocationRow) getTableModel().getRow(row);
	}

	@Override
	protected void updateEnabled(boolean enabled)
	{
		super.updateEnabled(enabled);

		if (enabled)
		{
			// The aggregation level is read from the data source's context parameters and compared
			// by identity with the enum constant.
			Object level = ((ParameterValue) getDataSource().getContext().getParameters().get("aggregationLevel")).getValue();

			// placeholder and class loader entries in the package view cannot be inspected
			if (level == AggregationLevel.PACKAGE)
			{
				String name = getSelectedClassRow().getName();
				enabled = !(ClassRef.isPlaceholder(name) || ClassRef.isLoaderName(name));
			}
		}

		// Both detail actions always share one enabled state. It is the incoming value unless the
		// package rule turned it off.
		detailView.setEnabled(enabled);
		detailModel.setEnabled(enabled);
	}

	@Override
	protected ArrayList<?> getItems()
	{
		// Items are loaded by the data source, which receives this view as its argument.
		return getDataSource().loadItems(this);
	}

	@Override
	public ViewSettingsBase getPayloadSettings()
	{
		return getOptions();
	}

	@Override
	public AutoUpdatable getHost()
	{
		return getDataSource();
	}

	@Override
	protected SortableTableModel createTableModel()
	{
		return createSpotTableModel();
	}
}
