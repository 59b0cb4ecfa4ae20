/*
 * Table view for the hot spot comparison of one probe payload. It keys its table filter to the
 * payload id of its HotSpotComparisonView and takes its settings from the agent's probe hot spot
 * settings. Rows come from a ComparisonCallTreeModel, and label formatting is routed back to the
 * comparison view's decorateName. The settings panel and the filter panel are both built against
 * the owning ComparisonFrame.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.comparison.views.cpu.hotspots.ResultsTableModel;
import com.zendeno.frontend.comparison.settings.ProbeHotSpotSettingsPanel;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.ui.display.table.SortableTableModel;
import com.zendeno.config.ConfigManager;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;

public class ComparisonCallTreeView extends CallTreeViewBase
{
    public ComparisonCallTreeView(HotSpotComparisonView comparisonView)
    {
        super(comparisonView);
        // The payload id is 0 unless the comparison view's readParameters has already filled it
        // in, so the key is only meaningful after that call.
        getTableFilter().setFilterKey(Integer.valueOf(comparisonView.getPayloadId()));
    }

    @Override
    public AbstractSignatureSettings getHotSpotSettings()
    {
        return ConfigManager.getInstance().getAgentSettings().getProbeHotSpotSettings();
    }

    @Override
    protected ViewFilterPanel<?> createFilterPanel()
    {
        return new ComparisonHotSpotsFilter((ComparisonFrame) getOwner());
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();
        // Added after the base listeners, so filter changes are reported to this view as well.
        getTableFilter().addChangeListener(this);
    }

    @Override
    public String formatLabel(String label)
    {
        return ((HotSpotComparisonView) getComparisonView()).decorateName(label);
    }

    protected ResultsTableModel createModel()
    {
        return new ComparisonCallTreeModel(this);
    }

    @Override
    public ViewPanel.ViewDataSource<ProbeHotSpotSettingsPanel> getSettingsFactory()
    {
        return () -> new ProbeHotSpotSettingsPanel((ComparisonFrame) getOwner());
    }

    @Override
    public ViewSettings getViewSettings()
    {
        // The view settings come from getHotSpotSettings, so both read the agent's probe hot spot
        // settings.
        return getHotSpotSettings();
    }

    @Override
    protected SortableTableModel getTableModel()
    {
        // Builds a fresh ComparisonCallTreeModel on each call instead of returning a cached one.
        return createModel();
    }
}
