/*
 * Supplies the texts for the allocation statistics panel: HTML descriptions for the selected
 * sub-tree and for the whole tree, and titles for the total and self count columns. Each
 * description is a fixed intro paragraph followed by an HTML list. The entries in that list depend
 * on which values the base class reports as shown. Self counts are always included, because
 * showSelfCount returns true.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.toolbar.statistics.StatisticsBase;

import java.util.ArrayList;
import java.util.List;

import static com.welneria.framework.gui.GuiUtils.toHtmlList;
import static com.zendeno.frontend.FrontendMessages.getHtml;
import static com.zendeno.frontend.FrontendMessages.getMessage;

public class AllocationSubtreeStatistics extends StatisticsBase {

    public AllocationSubtreeStatistics() {
        initialize();
    }

    @Override
    protected boolean showSelfCount() {
        return true;
    }

    @Override
    protected String getSubtreeDescription() {
        // Entries go in a fixed order: total and self size together when sizes are shown, then
        // total count, then self count. For example, with sizes off and total counts on, the list
        // holds the total count entry followed by the self count entry.
        List<String> parts = new ArrayList<String>();

        if (showSizes()) {
            parts.add(getMessage("statistics.allocation.subtree.total"));
            parts.add(getMessage("statistics.allocation.subtree.self"));
        }
        if (showTotalCount()) {
            parts.add(getMessage("statistics.allocation.subtree.total.count"));
        }
        if (showSelfCount()) {
            parts.add(getMessage("statistics.allocation.subtree.self.count"));
        }

        return getHtml(
                "statistics.allocation.subtree",
                "<p>Statistics for allocations in the <b>selected sub-tree</b> including recursive calls to the same node.</p>") +
               toHtmlList(parts);
    }

    /**
     * Same construction as the sub-tree description, but with the all-tree message keys and intro
     * paragraph.
     */
    @Override
    protected String getAllDescription() {
        List<String> parts = new ArrayList<String>();

        if (showSizes()) {
            parts.add(getMessage("statistics.allocation.all.total"));
            parts.add(getMessage("statistics.allocation.all.self"));
        }
        if (showTotalCount()) {
            parts.add(getMessage("statistics.allocation.all.total.count"));
        }
        if (showSelfCount()) {
            parts.add(getMessage("statistics.allocation.all.self.count"));
        }

        return getHtml(
                "statistics.allocation.all",
                "<p>Statistics for allocations in the <b>entire tree</b> that is shown in this view.</p>") +
               toHtmlList(parts);
    }

    @Override
    protected String getTotalColumnTitle() {
        return getMessage("total.allocation.count.column");
    }

    @Override
    protected String getSelfColumnTitle() {
        return getMessage("self.allocation.count.column");
    }
}
