/*
 * Panel for the allocation call tree comparison, bound to an AllocationTree. Values are shown as
 * sizes, counts are labelled as allocations, and the change legends describe shallow allocated
 * memory growing or shrinking between the two snapshots. The allocation call tree settings from
 * the global misc settings serve as the difference settings. AllocationDiffNode also reads them to
 * choose between cumulative and self deltas.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonTreeView;
import com.zendeno.frontend.comparison.settings.AllocationTreeSettingsPanel;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.settings.view.AllocationCalltreeSettings;

public class AllocationTreeView extends ComparisonTreeView {
    public AllocationTreeView(FilterSectionPanel<ComparisonFrame> owner, AllocationTree tree) {
        super(owner, tree);
    }

    @Override
    public StatisticsUnit getDisplayUnit() {
        return StatisticsUnit.SIZE;
    }

    @Override
    public ViewPanel.ViewDataSource<AllocationTreeSettingsPanel> createSettingsSource() {
        // A new settings panel is built each time the source is called; the frame must be a
        // ComparisonFrame for the cast.
        return () -> new AllocationTreeSettingsPanel((ComparisonFrame) getFrame());
    }

    @Override
    public String getPositiveChangeLegend() {
        return SnapshotMessages.getHtml("legend.positive.change.allocations", "For the current node, the shallow allocated memory has <b>increased</b> from the first snapshot to the second snapshot.");
    }

    @Override
    public String getNegativeChangeLegend() {
        return SnapshotMessages.getHtml("legend.negative.change.allocations", "For the current node, the shallow allocated memory has <b>decreased</b> from the first snapshot to the second snapshot.");
    }

    public AllocationCalltreeSettings getAllocationSource() {
        // This is fetched from the config manager on each call, so rows see the current cumulative
        // setting without rebuilding the view.
        return ConfigManager.getInstance().getMiscSettings().getAllocationCallTreeSettings();
    }

    @Override
    public boolean hasSizeValues() {
        // Allocation values are byte sizes, unlike the CPU tree view, which reports no size
        // values.
        return true;
    }

    @Override
    public String getCountLegend() {
        return Messages2.getString("legend.allocations");
    }

    @Override
    public String getCountAbbreviation() {
        return Messages2.getString("allocations.abbreviation");
    }

    @Override
    public String getCountComparisonLegend() {
        return SnapshotMessages.getString("legend.comparison.count.alloc");
    }

    @Override
    public AbstractDifferenceSettings getDifferenceSettings() {
        return this.getAllocationSource();
    }
}
