/*
 * Hot-spot table view for the allocation comparison: the given comparison tree nodes become rows
 * of an AllocationsTable, which shows allocated bytes and allocation counts, and its settings are
 * the engine's default measure taken through AppServices.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.settings.AllocationHotSpotComparisonSettingsDialog;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.settings.NodeDescriptionPanel;
import com.zendeno.frontend.settings.NodeSettings;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.hotspot.BarTableModel;
import com.zendeno.frontend.comparison.view.model.table.HotSpotComparisonTab;
import com.zendeno.frontend.comparison.view.model.table.HotSpotTableView;
import com.zendeno.frontend.view.table.model.TableModelBase;

import java.util.ArrayList;

public class InstanceView extends HotSpotTableView {

	public InstanceView(HotSpotComparisonTab owner, ArrayList<ComparisonTreeNode> nodes) {
		super(owner);
		
		((BarTableModel)getTableModel()).setRows(nodes);
	}
	
	public NodeSettings getRootModel() {
        return AppServices.getInstance().getEmbeddedEngine().getDefaultMeasure();
    }

	protected BarTableModel createHotSpotModel() {
		return new AllocationsTable(this);
	}

    public LegendModel getAggregation() {
        return aggregation;
    }

	protected void initialize() {
		super.initialize();
		
		// The settings dialog is created only when canDock() is true; otherwise getAggregation
		// returns null.
		if (canDock())
			aggregation = new AllocationHotSpotComparisonSettingsDialog(getContext());
	}

    /**
     * Returns the same engine object as getRootModel.
     */
    public ConfigNode getSelectedItem() {
        return getRootModel();
    }

    /**
     * Both factory methods create a new AllocationsTable.
     */
    protected TableModelBase createTableView() {
        return createHotSpotModel();
    }
	
	private NodeDescriptionPanel aggregation;

}
