package com.zendeno.frontend.viewsettings;

import com.zendeno.view.TreeViewSettings;

import java.util.function.Supplier;

/**
 * A panel with a checkbox for showing a percentage bar in allocation views.
 */
public class AllocationPercentageBar extends AggregationOptionsPanel<TreeViewSettings> {

    /**
     * @param settingsSupplier supplies the settings that are shown in and manipulated by this panel
     */
    public AllocationPercentageBar(Supplier<TreeViewSettings> settingsSupplier) {
        // Passes true to the base, where CallTreeDisplayOptionsPanel passes false. The meaning of
        // the flag lives in the base.
        super(settingsSupplier, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAggregationTip() {
        return "If selected, a percentage bar will be displayed in the tree. If allocations are cumulated, " +
            "its length is proportional to the number of allocations including all descendant nodes and the light-red part " +
            "indicates the percentage of self-allocations in the current node.";
    }
}
