/*
 * Filter panel for the hot spot comparison table, bound to a ComparisonFrame. Filter lists go to
 * the agent filter settings under this panel's filter key. Free text is ignored, package filters
 * are not offered and no label text is supplied.
 */
package com.zendeno.frontend.comparison.views;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.config.ConfigManager;

import java.util.List;

public class ComparisonHotSpotsFilter extends ViewFilterPanel<ComparisonFrame>
{
    public ComparisonHotSpotsFilter(ComparisonFrame comparisonFrame)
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
        // The list is stored under the key last given to setFilterKey, and whatever setFilters
        // returns becomes the result here.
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
