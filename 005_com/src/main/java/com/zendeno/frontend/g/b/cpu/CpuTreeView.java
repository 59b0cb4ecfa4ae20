/*
 * Panel for the CPU call tree comparison, bound to a CpuTree. It shows values as times, has no
 * size values, and takes its difference settings from the global call tree settings. The count
 * legend and abbreviation switch between events and invocations, depending on whether the tree is
 * event based. The change legends describe the time in the selected thread status growing or
 * shrinking from the first snapshot to the second.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.views.model.tree.AbstractComparisonTree;
import com.zendeno.frontend.comparison.tree.ComparisonTreeView;
import com.zendeno.frontend.comparison.settings.CallTreeSettingsPanel;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.settings.view.CalltreeSettings;

public class CpuTreeView extends ComparisonTreeView {
    public CpuTreeView(FilterSectionPanel<ComparisonFrame> owner, CpuTree tree) {
        super(owner, tree);
    }

    public CpuTree getCpuTree() {
        // super is used because getComparisonTree is overridden to return this method's result;
        // calling the override instead would recurse without end.
        return (CpuTree) super.getComparisonTree();
    }

    @Override
    public StatisticsUnit getDisplayUnit() {
        return StatisticsUnit.TIME;
    }

    @Override
    public ViewPanel.ViewDataSource<CallTreeSettingsPanel> createSettingsSource() {
        // A new settings panel is built each time the source is called; the frame must be a
        // ComparisonFrame.
        return () -> new CallTreeSettingsPanel((ComparisonFrame) getFrame());
    }

    @Override
    public String getPositiveChangeLegend() {
        return SnapshotMessages.getHtml("legend.positive.change.cpu", "For the current node, the time in the selected thread status has <b>increased</b> from the first snapshot to the second snapshot.");
    }

    @Override
    public String getNegativeChangeLegend() {
        return SnapshotMessages.getHtml("legend.negative.change.cpu", "For the current node, the time in the selected thread status has <b>decreased</b> from the first snapshot to the second snapshot.");
    }

    public CalltreeSettings getTreeSettings() {
        // This is read from the config manager on every call, so the difference settings follow
        // the current configuration.
        return ConfigManager.getInstance().getAgentSettings().getCallTreeSettings();
    }

    @Override
    public boolean hasSizeValues() {
        return false;
    }

    @Override
    public String getCountLegend() {
        // Event-based trees count events and others count invocations; getCountAbbreviation
        // follows the same rule.
        return this.getCpuTree().isEventBased() ? FrontendMessages.getMessage("legend.events") : FrontendMessages.getMessage("legend.invocations");
    }

    @Override
    public String getCountAbbreviation() {
        return this.getCpuTree().isEventBased() ? FrontendMessages.getMessage("events.abbreviation") : FrontendMessages.getMessage("invocations.abbreviation");
    }

    @Override
    public String getCountComparisonLegend() {
        return SnapshotMessages.getString("legend.comparison.count.call.tree");
    }

    @Override
    public AbstractComparisonTree getComparisonTree() {
        return this.getCpuTree();
    }

    @Override
    public AbstractDifferenceSettings getDifferenceSettings() {
        return this.getTreeSettings();
    }

    @Override
    public ViewPanel getViewPanel() {
        // The tree object itself serves as the view panel.
        return this.getCpuTree();
    }
}
