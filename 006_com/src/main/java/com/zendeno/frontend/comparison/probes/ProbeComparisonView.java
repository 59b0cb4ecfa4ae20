/*
 * Hot spot table for probe comparisons. The rows passed in are set on the table model at
 * construction, and the columns are time and count columns. Settings come from the probe hot spot
 * entry of the shared config store, and the settings dialog is created only when first needed.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettings;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettingsBase;
import com.zendeno.frontend.f.b.b.treecolumns.CostDataView;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.f.b.b.treecolumns.HotSpotView;
import com.zendeno.frontend.f.b.b.treecolumns.TimeCountColumns;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.views.comparison.HotSpotComparison;

import java.util.ArrayList;

public class ProbeComparisonView extends HotSpotView
{
    private HotSpotComparisonSettingsBase adapter;

    public ProbeComparisonView(CostDataView source, ArrayList names)
    {
        super(source);
        ((CostTableModel) getDataModel()).setRows(names);
    }

    @Override
    public HotSpotComparison getSettings()
    {
        return ConfigStore.getInstance().getExtraStore().getProbeHotSpots();
    }

    protected CostTableModel createColumns()
    {
        return new TimeCountColumns(this);
    }

    @Override
    public ViewSettingsDialogBase createDataModel()
    {
        // The adapter is created once and reused. While settings are unavailable this returns
        // null, and a later call tries again.
        if (adapter == null) {
            if (isSettingsAvailable()) {
                adapter = new HotSpotComparisonSettings((SnapshotComparisonFrame) getSession());
            }
        }
        return adapter;
    }

    @Override
    public ViewBase getActiveNode()
    {
        return getSettings();
    }

    @Override
    protected MonitorTableModel createModel()
    {
        return createColumns();
    }
}
