/*
 * Table controller behind the CPU hot spot view. It is constructed with a CpuHotSpotView and
 * returns that view as its results view, its comparison view and its view panel, so all three
 * roles point to one object. Signature settings and view settings are both the CPU hot spot
 * settings from the global agent settings. CpuTreeColumns is created as the sortable column model.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.comparison.views.model.table.ResultsTableColumns;
import com.zendeno.frontend.comparison.views.model.table.ResultsView;
import com.zendeno.frontend.comparison.settings.CpuHotSpotSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;

public class CpuTreeTableModel extends CallTreeViewBase {
    public CpuTreeTableModel(CpuHotSpotView tree) {
        super(tree);
    }

    public CpuHotSpotView getTree() {
        // The cast holds because the constructor only accepts a CpuHotSpotView. super is required
        // because getResultsView is overridden to call this method.
        return (CpuHotSpotView) super.getResultsView();
    }

    @Override
    public AbstractSignatureSettings getSignatureSettings() {
        return ConfigManager.getInstance().getAgentSettings().getCpuHotSpotSettings();
    }

    protected ResultsTableColumns createColumnModel() {
        return new CpuTreeColumns(this);
    }

    @Override
    public ViewPanel.ViewDataSource<CpuHotSpotSettingsPanel> createSettingsSource() {
        // A new settings panel is built each time the source is called; the frame must be a
        // ComparisonFrame.
        return () -> new CpuHotSpotSettingsPanel((ComparisonFrame) getFrame());
    }

    @Override
    public ResultsView getResultsView() {
        return this.getTree();
    }

    @Override
    public ViewSettings getViewSettings() {
        return this.getSignatureSettings();
    }

    @Override
    public AbstractComparisonView getComparisonView() {
        return this.getTree();
    }

    @Override
    protected SortableTableModel2 createSortableModel() {
        return this.createColumnModel();
    }

    @Override
    public ViewPanel getViewPanel() {
        return this.getTree();
    }
}
