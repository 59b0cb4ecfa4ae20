/*
 * Call tree filter panel for the comparison host. Applying a class selection forwards it to the
 * host's applyFilter. Submitting filter strings stores them in the global profiler options under
 * this panel's filter key and returns what updateFilters reports.
 */
package com.zendeno.frontend.f.b.aggregation;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.widgets.CallTreeFilterPanel;
import com.zendeno.settings.ProfilerConfig;

import java.util.List;

public class SearchView extends CallTreeFilterPanel<AnalysisHost> {

    public SearchView(AnalysisHost analysisHost) {
        super(analysisHost);
    }

    @Override
    protected void applyCallTreeFilter(ClassSelection selection) {
        getOwner().applyFilter(selection);
    }

    @Override
    protected boolean submitFilters(List<String> filters) {
        return ProfilerConfig.getInstance().getOptions().getFilterSettings().updateFilters(getFilterKey(), filters);
    }

}
