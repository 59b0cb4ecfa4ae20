/*
 * Call-tree settings panel for an AllocationCallTreeConfig that differs from the base panel only
 * in the help text for the percentage bar.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.config.view.AllocationCallTreeConfig;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

public class AllocationCallTreeSettingsPage extends CallTreeSettingsPanel<AllocationCallTreeConfig> {

    /**
     * Passes true as the second superclass argument, whereas HtmlText passes false and then calls
     * build() itself after assigning its own fields.
     */
    public AllocationCallTreeSettingsPage(Supplier<AllocationCallTreeConfig> settingsSupplier) {
        super(settingsSupplier, true);
    }

    @Override
    protected String getPercentageBarHelp() {
        return FrontendMessages.getHtml("allocation.call.tree.percentage.bar",
                "If selected, a percentage bar will be displayed in the tree. " +
                        "If allocations are cumulated, its length is proportional to the number of allocations including all descendant nodes " +
                        "and the light-red part indicates the percentage of self-allocations in the current node.");
    }
}
