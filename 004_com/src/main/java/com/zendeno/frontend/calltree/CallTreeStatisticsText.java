/*
 * Produces HTML statistics text for the call tree, for either the selected sub-tree or the whole
 * tree. The countsCalls flag picks call or event wording: it chooses the column names and an index
 * of 0 for calls or 1 for events, which feeds the choice patterns in the messages. Each text is an
 * intro paragraph followed by an HTML list whose items depend on which totals and sums the base
 * class shows.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.toolbar.statistics.AbstractStatisticsText;

import java.util.ArrayList;
import java.util.List;

public class CallTreeStatisticsText extends AbstractStatisticsText {
    private boolean countsCalls;

    public CallTreeStatisticsText(boolean countsCalls) {
        this.countsCalls = countsCalls;

        // Runs after countsCalls is set, so the count index and column names are already right
        // during calculate(). Since isSubtreeView() returns true here, calculate() runs on every
        // construction.
        if (isSubtreeView()) calculate();
    }

    protected boolean isSubtreeView() {
        return true;
    }

    @Override
    protected String getSubtreeStatistics() {
        List<String> sb = new ArrayList<String>();
        // Gives 0 for calls and 1 for events. For example, with countsCalls false the intro
        // pattern {0,choice,0#calls|1#events} renders "events".
        int index = getCountIndex();

        if (showsTotals()) {
            // Totals add two items, total and then self. Each message takes the same index, so it
            // can pick the right wording.
            sb.add(FrontendMessages.getMessage("statistics.calls.subtree.total", index));
            sb.add(FrontendMessages.getMessage("statistics.calls.subtree.self", index));
        }

        if (showsSums()) {
            sb.add(FrontendMessages.getMessage("statistics.calls.subtree.sum", index));
        }

        if (showsSelfSums()) {
            sb.add(FrontendMessages.getMessage("statistics.calls.subtree.self.sum", index));
        }

        // The intro is formatted with the same index, and the collected items are appended after
        // it as an HTML list.
        return FrontendMessages.buildHtml("statistics.calls.subtree", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>selected sub-tree</b> including recursive calls to the same node.</p>").format(index) +
                GuiUtils.toHtmlList(sb);
    }

    @Override
    protected String getTreeStatistics() {
        List<String> sb = new ArrayList<String>();
        int index = getCountIndex();

        // Same order as the sub-tree text: totals, then sums, then self sums. Only the message
        // keys differ.
        if (showsTotals()) {
            sb.add(FrontendMessages.getMessage("statistics.calls.all.total", index));
            sb.add(FrontendMessages.getMessage("statistics.calls.all.self", index));
        }

        if (showsSums()) {
            sb.add(FrontendMessages.getMessage("statistics.calls.all.sum", index));
        }

        if (showsSelfSums()) {
            sb.add(FrontendMessages.getMessage("statistics.calls.all.self.sum", index));
        }

        return FrontendMessages.buildHtml("statistics.calls.all", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>entire tree</b> that is shown in this view.</p>").format(index) +
                GuiUtils.toHtmlList(sb);
    }

    @Override
    protected String getCountColumn() {
        // Switches between the call and event column names on the same flag that sets the count
        // index.
        return countsCalls ? FrontendMessages.getMessage("calls.column") : FrontendMessages.getMessage("events.column");
    }

    @Override
    protected String getSelfCountColumn() {
        return countsCalls ? FrontendMessages.getMessage("self.calls.column") : FrontendMessages.getMessage("self.events.column");
    }

    private int getCountIndex() {
        return countsCalls ? 0 : 1;
    }
}
