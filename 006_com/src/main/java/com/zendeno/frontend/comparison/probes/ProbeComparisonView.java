package com.zendeno.frontend.comparison.probes;

import com.zendeno.session.options.MonitorTarget;
import com.zendeno.session.options.chart.ChartSettings;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettings;
import com.zendeno.frontend.comparison.settings.HotSpotComparisonSettingsBase;
import com.zendeno.frontend.comparison.panels.common.tree.ColumnSet;
import com.zendeno.frontend.f.b.b.treecolumns.TimeCountColumns;
import com.zendeno.frontend.comparison.panels.common.tree.TreeModelContext;
import com.zendeno.frontend.comparison.panels.common.tree.TreeViewBase;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.session.ConfigStore;

import java.util.ArrayList;

/**
 * Tree view for probe hot spot comparisons, with one column for each compared entry name.
 */
public class ProbeComparisonView extends TreeViewBase
{
    private HotSpotComparisonSettingsBase adapter;

    public ProbeComparisonView(TreeModelContext source, ArrayList names)
    {
        super(source);
        ((ColumnSet) getColumnSet()).setColumnNames(names);
    }

    @Override
    public ChartSettings getSettings()
    {
        return ConfigStore.getInstance().getExtraStore().getChartSettings();
    }

    protected ColumnSet createColumns()
    {
        return new TimeCountColumns(this);
    }

    @Override
    public ViewSettingsDialogBase getAdapter()
    {
        // The settings dialog is created lazily, only when the view has settings. Otherwise null
        // is returned, and it is checked again on each call.
        if (adapter == null) {
            if (hasSettings()) {
                adapter = new HotSpotComparisonSettings((SnapshotComparisonFrame) getFrame());
            }
        }
        return adapter;
    }

    @Override
    public MonitorTarget getOptions()
    {
        // Options and chart settings come from the same shared global store, not from this view.
        return getSettings();
    }

    @Override
    protected MonitorTableModel createRenderer()
    {
        // The renderer is a fresh column set each time, not the one built in the constructor.
        return createColumns();
    }
}
