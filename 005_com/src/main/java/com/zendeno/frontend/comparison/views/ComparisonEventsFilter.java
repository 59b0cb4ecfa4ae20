/*
 * Filter panel for the events comparison tree, bound to a ComparisonFrame. Filter lists are
 * written to the agent filter settings under this panel's filter key. Free text is ignored,
 * package filters are not offered and no label text is supplied.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.config.ConfigManager;

import java.util.List;

public class ComparisonEventsFilter extends ViewFilterPanel<ComparisonFrame>
{
    public ComparisonEventsFilter(ComparisonFrame comparisonFrame)
    {
        super(comparisonFrame);
    }

    @Override
    protected boolean isRestoringFilter()
    {
        return true;
    }

    @Override
    protected void applyFilterText(String filterText)
    {
    }

    @Override
    protected boolean applyFilterList(List<String> list)
    {
        // The result of setFilters is passed back unchanged as this method's result.
        return ConfigManager.getInstance().getAgentSettings().getFilterSettings()
                .setFilters(getFilterKey(), list);
    }

    @Override
    protected boolean supportsPackageFilters()
    {
        return false;
    }

    @Override
    protected String getLabelText()
    {
        return null;
    }

    @Override
    protected boolean hasExtraControls()
    {
        return true;
    }
}
