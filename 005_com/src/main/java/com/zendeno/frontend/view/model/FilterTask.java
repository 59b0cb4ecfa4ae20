/*
 * Connects the CPU filter panel to a comparison frame: a filter spec is handed to the owning
 * frame, and an edited filter list is saved in the agent filter settings under this panel's filter
 * key, with the store's result passed back to the panel.
 */
package com.zendeno.frontend.view.model;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.d.display.CpuFilterPanel;
import com.zendeno.config.ConfigManager;

import java.util.List;

public class FilterTask extends CpuFilterPanel<ComparisonFrame> {
    public FilterTask(ComparisonFrame owner) {
        super(owner);
    }

    @Override
    protected void applyFilterSpec(ViewFilter spec) {
        getOwner().applyFilterSpec(spec);
    }

    @Override
    protected boolean applyFilterList(List<String> filterList) {
        return ConfigManager.getInstance().getAgentSettings().getFilterSettings().
                storeFilterList(getFilterKey(), filterList);
    }
}
