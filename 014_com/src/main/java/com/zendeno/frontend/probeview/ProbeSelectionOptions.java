/*
 * Sets up a filter panel bound to an AnalysisHost. Its key is overridden and locked, it offers no
 * class filter and no help text, and its only effect is to store submitted filter strings in the
 * global profiler options under the panel's current key.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.settings.ProfilerConfig;

import java.util.List;

public class ProbeSelectionOptions
extends ViewFilterPanel<AnalysisHost> {
    public ProbeSelectionOptions(AnalysisHost analysisHost) {
        super(analysisHost);
    }

    @Override
    protected boolean isKeyOverridden() {
        return true;
    }

    @Override
    protected boolean isLocked() {
        return true;
    }

    @Override
    protected String getHelpText() {
        return null;
    }

    @Override
    protected boolean supportsClassFilter() {
        return false;
    }

    /**
     * Does nothing here, so filters take effect only through submitFilters.
     */
    @Override
    protected void applyFilter(String filter) {
    }

    @Override
    protected boolean submitFilters(List<String> filters) {
        return ProfilerConfig.getInstance().getOptions().getFilters().applyFilters(this.getCurrentKey(), filters);
    }
}
