/*
 * Table model that lists MonitorGroup rows flat under five columns, the first keyed by the
 * grouping label handed in by its MonitorUsageView. Before new rows reach the base model, each
 * column that is a RefreshableGroupPanel is refreshed, and rows pass through unfiltered.
 */
package com.zendeno.frontend.monitorusage;

import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.display.base.table.RowDisplay;
import com.zendeno.frontend.display.base.table.TableHost;
import com.zendeno.frontend.display.base.table.TableModelBase;
import com.zendeno.frontend.views.monitors.monitorusage.columns.GroupKeyOption;
import com.zendeno.frontend.views.monitors.monitorusage.columns.RefreshableGroupPanel;
import com.zendeno.frontend.views.monitors.monitorusage.columns.SeparatorOption;
import com.zendeno.frontend.views.monitors.monitorusage.columns.SpacerOption;
import com.zendeno.frontend.views.monitors.monitorusage.columns.StatisticsRow;
import com.zendeno.frontend.views.monitors.monitorusage.columns.ViewActionsRow;

import java.util.ArrayList;
import java.util.List;

public class MonitorUsageTableModel extends TableModelBase {
	private String groupKey;
	
	public MonitorUsageTableModel(MonitorUsageView view, String groupKey) {
		super(view);
		// Assigned before initModel() because createColumns reads groupKey for the primary column.
		this.groupKey = groupKey;
		initModel();
	}

	public MonitorUsageView getView() {
		return (MonitorUsageView)super.getTableHost();
	}
	
	protected boolean isHierarchical() {
		return false;
	}

	/**
	 * Rows are cast, not converted; any object that is not a MonitorGroup fails with a
	 * ClassCastException.
	 */
	protected MonitorGroup toRow(Object obj) {
		return (MonitorGroup)obj;
	}
	
	protected void createColumns(List options) {
		options.add(new GroupKeyOption(groupKey).setPrimary(true));
		options.add(new SpacerOption());
		options.add(new StatisticsRow(getView()));
		options.add(new SeparatorOption());
		options.add(new ViewActionsRow(getView()));
	}
	
	protected ArrayList filterRows(ArrayList rows) {
		return rows;
	}

	public void setRows(ArrayList rows) {
		// Panels refresh first so they are current when the base model takes the new rows.
		refreshGroupPanels();
		super.setRows(rows);
	}
	
	public void refreshGroupPanels() {
		for (RowDisplay rd : getColumns()) {
			if (rd instanceof RefreshableGroupPanel) {
				((RefreshableGroupPanel)rd).refresh();
			}
		}
	}
	
	public TableHost getTableHost() {
		return getView();
	}

	protected Object convertRow(Object obj) {
		return toRow(obj);
	}
}
