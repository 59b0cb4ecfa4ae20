/*
 * Tree view for the probe call tree comparison built by CallTreeComparisonView. It keys its tree
 * filter to the payload id, renders nodes with ComparisonNodeCellRenderer and filters with
 * ComparisonEventsFilter. It supplies the legend, value and count texts for event counts rather
 * than times. Its difference settings, and the size bar switch read by ComparisonNodeIcon, come
 * from the agent's probe call tree settings through getStatistics.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.tree.ComparisonCellRenderer;
import com.zendeno.frontend.comparison.tree.ComparisonTreeView;
import com.zendeno.frontend.comparison.settings.CallTreeSettingsPanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.settings.view.CalltreeSettings;

import javax.swing.tree.TreeCellRenderer;

public class EventsComparisonView extends ComparisonTreeView
{
    public EventsComparisonView(FilterSectionPanel<ComparisonFrame> filterPanel,
            CallTreeComparisonView view)
    {
        super(filterPanel, view);
        // The id is whatever CallTreeComparisonView read in readParameters, or 0 if that has not
        // run yet.
        getTreeFilter().setFilterKey(Integer.valueOf(view.getPayloadId()));
    }

    @Override
    public StatisticsUnit getStatisticsUnit()
    {
        return StatisticsUnit.TIME;
    }

    @Override
    public ViewPanel.ViewDataSource<CallTreeSettingsPanel> getSettingsFactory()
    {
        return () -> new CallTreeSettingsPanel((ComparisonFrame) getOwner());
    }

    @Override
    public String getPositiveChangeLegend()
    {
        return SnapshotMessages
                .getText(
                        "legend.positive.change.probes",
                        "For the current node, the time in the selected thread status has <b>increased</b> from the first snapshot to the second snapshot.");
    }

    @Override
    public String getNegativeChangeLegend()
    {
        return SnapshotMessages
                .getText(
                        "legend.negative.change.probes",
                        "For the current node, the time in the selected thread status has <b>decreased</b> from the first snapshot to the second snapshot.");
    }

    @Override
    protected ComparisonCellRenderer createCellRenderer()
    {
        return new ComparisonNodeCellRenderer(this);
    }

    @Override
    protected ViewFilterPanel createViewFilter()
    {
        return new ComparisonEventsFilter((ComparisonFrame) getOwner());
    }

    @Override
    protected void setupListeners()
    {
        super.setupListeners();
        // Registered after the base listeners, so tree filter changes reach this view.
        getTreeFilter().addChangeListener(this);
    }

    public CalltreeSettings getStatistics()
    {
        // Read from ConfigManager on every call, so setting changes show up without rebuilding the
        // view; ComparisonNodeIcon asks it whether size bars are drawn.
        return ConfigManager.getInstance().getAgentSettings().getProbeCallTreeSettings();
    }

    @Override
    public boolean showsTimes()
    {
        // Values are treated as event counts rather than times, and the legend and abbreviation
        // below use the events texts to match.
        return false;
    }

    @Override
    public String getValueLegend()
    {
        return FrontendMessages.getString("legend.events");
    }

    @Override
    public String getValueAbbreviation()
    {
        return FrontendMessages.getString("events.abbreviation");
    }

    @Override
    public String getCountLegend()
    {
        return SnapshotMessages.getString("legend.comparison.count.probe");
    }

    @Override
    public AbstractDifferenceSettings getDifferenceSettings()
    {
        // The difference settings are the same probe call tree settings returned by getStatistics.
        return getStatistics();
    }

    @Override
    protected TreeCellRenderer getTreeCellRenderer()
    {
        // Builds a new renderer on each call instead of reusing one.
        return createCellRenderer();
    }
}
