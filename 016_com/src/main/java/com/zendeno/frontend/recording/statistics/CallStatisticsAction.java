/*
 * Supplies the wording for a tree statistics view, where the boolean given to the constructor
 * makes column titles and help texts speak of calls or of events. Both help-text builders follow
 * one pattern. A heading paragraph uses a choice format indexed by getCount. After it come the
 * messages for each statistic that the inherited shows* checks report as visible, joined together.
 */
package com.zendeno.frontend.recording.statistics;

import com.welneria.framework.gui.ComponentBinder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.view.common.statistics.TreeStatisticsBase;

import java.util.ArrayList;
import java.util.List;

public class CallStatisticsAction extends TreeStatisticsBase {
    /**
     * Fixed at construction; true selects the calls wording and false the events wording.
     */
    private boolean callsMode;

    public CallStatisticsAction(boolean callsMode) {
        this.callsMode = callsMode;
        // The model is built inside the constructor only while isTotalsEnabled returns true, which
        // this class always does; a subclass can override it to skip initModel.
        if (isTotalsEnabled()) {
            initModel();
        }
    }

    protected boolean isTotalsEnabled() {
        return true;
    }

    @Override
    protected String getSubtreeText() {
        List<String> parts = new ArrayList<>();
        // n is 0 in calls mode and 1 in events mode, and every message gets it as its argument, so
        // that one index picks the wording throughout.
        int n = getCount();
        if (showsTotal()) {
            // Total and self messages are added as a pair under the single showsTotal check.
            parts.add(CommonViewsMessages.getString("statistics.calls.subtree.total", n));
            parts.add(CommonViewsMessages.getString("statistics.calls.subtree.self", n));
        }
        if (showsSum()) {
            parts.add(CommonViewsMessages.getString("statistics.calls.subtree.sum", n));
        }
        if (showsSelfSum()) {
            parts.add(CommonViewsMessages.getString("statistics.calls.subtree.self.sum", n));
        }
        // Example: callsMode true gives n = 0, so the choice pattern renders "calls"; false gives
        // n = 1 and "events". The joined parts follow the heading.
        return CommonViewsMessages.buildHtml("statistics.calls.subtree", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>selected sub-tree</b> including recursive calls to the same node.</p>").format(n) + ComponentBinder.join(parts);
    }

    @Override
    protected String getAllText() {
        List<String> parts = new ArrayList<>();
        int n = getCount();
        if (showsTotal()) {
            parts.add(CommonViewsMessages.getString("statistics.calls.all.total", n));
            parts.add(CommonViewsMessages.getString("statistics.calls.all.self", n));
        }
        if (showsSum()) {
            parts.add(CommonViewsMessages.getString("statistics.calls.all.sum", n));
        }
        if (showsSelfSum()) {
            parts.add(CommonViewsMessages.getString("statistics.calls.all.self.sum", n));
        }
        return CommonViewsMessages.buildHtml("statistics.calls.all", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>entire tree</b> that is shown in this view.</p>").format(n) + ComponentBinder.join(parts);
    }

    @Override
    protected String getColumnTitle() {
        return callsMode ? CommonViewsMessages.getString("calls.column") : FrontendMessages.getString("events.column");
    }

    @Override
    protected String getSelfColumnTitle() {
        return callsMode ? CommonViewsMessages.getString("self.calls.column") : CommonViewsMessages.getString("self.events.column");
    }

    /**
     * Maps the mode to the index that the choice patterns and messages expect.
     */
    private int getCount() {
        return callsMode ? 0 : 1;
    }
}
