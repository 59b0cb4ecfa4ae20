/*
 * Table controller for allocation hot spots. It ties a results view to the allocation hot spot
 * settings taken from the global agent settings, and it builds AllocationColumns as its sortable
 * column model. The same settings object is returned both as signature settings and as view
 * settings, so changes through either path act on one configuration.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.comparison.views.model.table.ResultsTableColumns;
import com.zendeno.frontend.comparison.views.model.table.ResultsView;
import com.zendeno.frontend.comparison.settings.AllocationHotSpotSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;

public class AllocationTreeTableModel extends CallTreeViewBase {
    public AllocationTreeTableModel(ResultsView tree) {
        super(tree);
    }

    @Override
    public AbstractSignatureSettings getSignatureSettings() {
        return ConfigManager.getInstance().getAgentSettings().getAllocationHotSpotSettings();
    }

    protected ResultsTableColumns createColumnModel() {
        return new AllocationColumns(this);
    }

    @Override
    public ViewPanel.ViewDataSource<AllocationHotSpotSettingsPanel> createSettingsSource() {
        // A new settings panel is built each time the returned source is called; the frame must be
        // a ComparisonFrame for the cast to succeed.
        return () -> new AllocationHotSpotSettingsPanel((ComparisonFrame) getFrame());
    }

    @Override
    public ViewSettings getViewSettings() {
        return this.getSignatureSettings();
    }

    @Override
    protected SortableTableModel2 createSortableModel() {
        // The sortable model and the column model are the same AllocationColumns instance kind,
        // created fresh on each call.
        return this.createColumnModel();
    }
}
