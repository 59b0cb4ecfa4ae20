/*
 * Table view for the hotspot comparison. Its rows are set once, from the list the owner passes in,
 * and its columns come from ComparisonColumnTitles. Its node settings come from the current
 * session on each call.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.hotspot.BarTableModel;
import com.zendeno.frontend.comparison.view.model.hotspot.HotSpotTableView;
import com.zendeno.frontend.comparison.view.model.hotspot.HotSpotTreeView;
import com.zendeno.frontend.session.AppServices;
import com.zendeno.frontend.settings.CpuHotSpotComparisonSettingsDialog;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.settings.NodeDescriptionPanel;
import com.zendeno.frontend.settings.NodeSettings;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.ArrayList;

public class CallTreeComparisonView extends HotSpotTreeView {
    private NodeDescriptionPanel resultsSource;

    /**
     * The rows are the comparison nodes that HotspotComparison.createModel passes in.
     */
    public CallTreeComparisonView(HotSpotTableView owner, ArrayList<ComparisonTreeNode> model) {
        super(owner);

        ((BarTableModel)getTableModel()).setRows(model);
    }

    public NodeSettings getRootModel() {
        return AppServices.getInstance().getSession().getNodeSettings();
    }

    protected BarTableModel createColumnSet() {
        return new ComparisonColumnTitles(this);
    }

    public LegendModel getResults() {
        return resultsSource;
    }

    /**
     * The settings dialog is created only when settings are enabled; otherwise getResults returns
     * null.
     */
    protected void initialize() {
        super.initialize();

        if (isSettingsEnabled()) {
            resultsSource = new CpuHotSpotComparisonSettingsDialog(getOwnerWindow());
        }
    }

    public ConfigNode getSelectedItem() {
        return getRootModel();
    }

    /**
     * Each call builds a new column set through createColumnSet.
     */
    protected SortableTableModel createColumnsAdapter() {
        return createColumnSet();
    }
}
