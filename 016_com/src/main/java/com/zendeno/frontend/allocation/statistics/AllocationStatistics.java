/*
 * Builds the HTML help text for the allocation call tree statistics by filling hooks of
 * TreeStatisticsBase. getSubtreeStatistics and getAllStatistics work the same way: each collects
 * localized field descriptions for the columns that are shown, then appends them as a formatted
 * list after an introductory paragraph. Showing sizes adds two entries, and each shown count adds
 * one. The self count here always reports as shown, so its entry is never left out. Count column
 * titles are looked up from the same message bundle.
 */
package com.zendeno.frontend.allocation.statistics;

import com.welneria.framework.gui.ComponentBinder;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.view.common.statistics.TreeStatisticsBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics for the allocation call tree.
 */
public class AllocationStatistics extends TreeStatisticsBase
{
    public AllocationStatistics()
    {
        init();
    }

    @Override
    protected boolean isSelfCountShown() {
        // Returning true puts the self-count entry into both the subtree and the whole-tree lists,
        // whatever the other settings are.
        return true;
    }

    @Override
    protected String getSubtreeStatistics() {
        // Entries are added in a fixed order. For example, with sizes shown and total count
        // hidden, the list holds total, self and self count: three entries.
        List<String> allocationFields = new ArrayList<>();

        if (isSizeShown())
        {
            allocationFields.add(Messages2.getMessage("statistics.allocation.subtree.total"));
            allocationFields.add(Messages2.getMessage("statistics.allocation.subtree.self"));
        }

        if (isTotalCountShown())
            allocationFields.add(Messages2.getMessage("statistics.allocation.subtree.total.count"));

        if (isSelfCountShown())
            allocationFields.add(Messages2.getMessage("statistics.allocation.subtree.self.count"));

        // The intro comes from a message key plus an inline HTML paragraph, and the bulleted field
        // list is joined directly after it.
        return Messages2.getTextMessage("statistics.allocation.subtree",
                "<p>Statistics for allocations in the <b>selected sub-tree</b> including recursive calls to the same node.</p>") +
                ComponentBinder.formatList(allocationFields);
    }

    @Override
    protected String getAllStatistics() {
        List<String> allocationFields = new ArrayList<>();

        if (isSizeShown())
        {
            allocationFields.add(Messages2.getMessage("statistics.allocation.all.total"));
            allocationFields.add(Messages2.getMessage("statistics.allocation.all.self"));
        }

        if (isTotalCountShown())
            allocationFields.add(Messages2.getMessage("statistics.allocation.all.total.count"));

        if (isSelfCountShown())
            allocationFields.add(Messages2.getMessage("statistics.allocation.all.self.count"));

        return Messages2.getTextMessage("statistics.allocation.all",
                "<p>Statistics for allocations in the <b>entire tree</b> that is shown in this view.</p>") +
                ComponentBinder.formatList(allocationFields);
    }

    @Override
    protected String getTotalCountColumn() {
        return Messages2.getMessage("total.allocation.count.column");
    }

    @Override
    protected String getSelfCountColumn() {
        return Messages2.getMessage("self.allocation.count.column");
    }
}
