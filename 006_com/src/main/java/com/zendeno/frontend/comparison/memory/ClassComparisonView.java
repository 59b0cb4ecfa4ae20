/*
 * Table view listing per-class differences between snapshots, backed by a ClassTableModel that
 * gets the rows passed in at construction. It owns two actions, created in onInit, which it adds
 * to its own toolbar menu and to the popup built by ClassComparisonActions. It enables them only
 * while the selected row maps to a single class. Settings come lazily from a comparison settings
 * dialog and from the shared config store, and the aggregation level comes from the owning panel.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.memory.actions.CallTreeComparisonAction;
import com.zendeno.frontend.comparison.memory.actions.HotSpotComparisonAction;
import com.zendeno.frontend.f.b.b.treecolumns.BaseHotSpotView;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.MemoryObjectsComparisonSettings;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;

import java.util.ArrayList;
import java.util.Map;

public class ClassComparisonView extends BaseHotSpotView
{
	private MemoryObjectsComparison classPanel;
	private MemoryObjectsComparisonSettings classSummaryView;
	private CallTreeComparisonAction instanceListView;
	private HotSpotComparisonAction referencesView;

	public ClassComparisonView(MemoryObjectsComparison panel, ArrayList rows)
	{
		super(panel);

		classPanel = panel;

		// createModel returns a ClassTableModel, which is a CostTableModel, so the rows go into
		// that table model.
		CostTableModel graph = (CostTableModel) getDataModel();

		graph.setRows(rows);
	}

	@Override
	public ViewSettingsDialogBase createDataModel()
	{
		// Built at most once and only when settings are available; until then null is returned,
		// and a later call can still build it.
		if (classSummaryView == null && isSettingsAvailable())
		{
			classSummaryView = new MemoryObjectsComparisonSettings((SnapshotComparisonFrame) getSession());
		}
		return classSummaryView;
	}

	public MemoryObjectsComparison getSelectedItem()
	{
		return classPanel;
	}

	public CallTreeComparisonAction getInstanceListView()
	{
		return instanceListView;
	}

	public HotSpotComparisonAction getReferencesView()
	{
		return referencesView;
	}

	/**
	 * Read from the shared config store on each call, not kept in this view.
	 */
	public com.zendeno.session.views.comparison.MemoryObjectsComparison getClassMetric()
	{
		return ConfigStore.getInstance().getExtraStore().getComparisons();
	}

	@Override
	protected String getSortLabel()
	{
		return "Classes";
	}

	protected CostTableModel createTableModel()
	{
		return new ClassTableModel(this);
	}

	@Override
	protected GroupingType getProfileData()
	{
		return classPanel.getAggregationLevel();
	}

	@Override
	protected void onInit()
	{
		super.onInit();
		// The actions exist only from this point on; configureMenu, the popup and onSelectionLost
		// all use these fields.
		instanceListView = new CallTreeComparisonAction(this);
		referencesView = new HotSpotComparisonAction(this);
	}

	@Override
	protected boolean hasColumnFooter()
	{
		return true;
	}

	@Override
	protected void configureMenu(MenuBuilder view)
	{
		super.configureMenu(view);
		view.add(instanceListView, MenuBuilder.PRIORITY_HIGH);
		view.add(referencesView, MenuBuilder.PRIORITY_HIGH);
		view.addSeparator(MenuBuilder.PRIORITY_HIGH);
	}

	@Override
	protected BaseTableView createPopupMenu()
	{
		return new ClassComparisonActions(this);
	}

	public ClassSummaryRow getSelectedClass()
	{
		// -1 means no selection and yields null; the cast relies on the model rows being
		// ClassSummaryRow objects.
		int row = getTable().getSelectedRow();

		return row == -1 ? null : (ClassSummaryRow) ((CostTableModel) getDataModel()).getRow(row);
	}

	@Override
	protected void onSelectionLost(boolean isSelected)
	{
		super.onSelectionLost(isSelected);
		if (isSelected)
		{
			// The grouping is read from the panel's entries under "aggregationLevel", and its
			// value must be a GroupingType.
			Map columns = getSelectedItem().getData().getEntries();
			ComparisonEntry selection = (ComparisonEntry) columns.get("aggregationLevel");
			GroupingType grouping = (GroupingType) selection.getValue();

			// Package rows for arrays and the default package have no single class behind them
			if (grouping == GroupingType.PACKAGE)
			{
				ClassSummaryRow row = getSelectedClass();
				String className = row.getClassName();

				// Under package grouping, a selected row with an array-group or default-package
				// label leaves both actions disabled.
				isSelected = !HeapItemSummary.isArrayGroupLabel(className)
						&& !HeapItemSummary.isDefaultPackageLabel(className);
			}
		}
		// Both actions always share the same enabled state.
		instanceListView.setEnabled(isSelected);
		referencesView.setEnabled(isSelected);
	}

	@Override
	public ViewBase getActiveNode()
	{
		return getClassMetric();
	}

	@Override
	protected MonitorTableModel createModel()
	{
		return createTableModel();
	}

	@Override
	public BaseViewPanel getDelegate()
	{
		return getSelectedItem();
	}
}
