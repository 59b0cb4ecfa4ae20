/*
 * Builds the HTML help text and column names for call-tree statistics. A single flag set at
 * construction switches all of it between "calls" and "events" wording. The flag is stored before
 * `compute` runs, so any overridden method reached from `compute` already sees it. The subtree
 * text and the whole-tree text are built the same way: an intro paragraph formatted with a choice
 * index, followed by a bullet list. Which bullets appear depends on the inherited total, sum and
 * self-sum switches.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.statistics.TreeStatistics;

import java.util.ArrayList;
import java.util.List;

public class CallStatistics extends TreeStatistics {

    /**
     * True selects the "calls" wording and column names, false selects "events". It is fixed once
     * the constructor has run.
     */
    private boolean counting;

    public CallStatistics(boolean counting) {
        this.counting = counting;
        // `isCountingEnabled` returns true here, so `compute` always runs. A subclass can return
        // false to skip the computation at construction.
        if (isCountingEnabled()) {
            compute();
        }
    }

    protected boolean isCountingEnabled() {
        return true;
    }

    @Override
    protected String getSubtreeText() {
        List<String> list = new ArrayList<String>();
        int p = getCountOffset();
        // The total and self bullets are controlled by the same switch, so they always appear or
        // disappear together.
        if (isTotalShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.subtree.total", p));
            list.add(CommonViewsMessages.getString("statistics.calls.subtree.self", p));
        }
        if (isSumShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.subtree.sum", p));
        }
        if (isSelfSumShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.subtree.self.sum", p));
        }
        // The choice pattern picks text by `p`. With `p` = 0 the paragraph reads "Statistics for
        // calls", and with `p` = 1 it reads "Statistics for events". The same `p` is also passed
        // to every bullet message.
        return CommonViewsMessages.buildHtml("statistics.calls.subtree",
                "<p>Statistics for {0,choice,0#calls|1#events} in the <b>selected subtree</b> including recursive calls to the same " +
                        "node.</p>").format(p) + EdtRunner.htmlBulletList(list);
    }

    @Override
    protected String getTreeText() {
        List<String> list = new ArrayList<String>();
        int p = getCountOffset();
        if (isTotalShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.all.total", p));
            list.add(CommonViewsMessages.getString("statistics.calls.all.self", p));
        }
        if (isSumShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.all.sum", p));
        }
        if (isSelfSumShown()) {
            list.add(CommonViewsMessages.getString("statistics.calls.all.self.sum", p));
        }
        return CommonViewsMessages.buildHtml("statistics.calls.all",
                "<p>Statistics for {0,choice,0#calls|1#events} in the <b>entire tree</b> that is shown in this view.</p>").format(p) + EdtRunner.htmlBulletList(list);
    }

    @Override
    protected String getCallsColumnName() {
        // In events mode the column name comes from `FrontendMessages`, while all other names here
        // come from `CommonViewsMessages`.
        return counting ? CommonViewsMessages.getString("calls.column") : FrontendMessages.getMessage("events.column");
    }

    @Override
    protected String getSelfColumnName() {
        return counting ? CommonViewsMessages.getString("self.calls.column") : CommonViewsMessages.getString("self.events.column");
    }

    // choice index for the message formats: 0 = calls, 1 = events
    private int getCountOffset() {
        return counting ? 0 : 1;
    }

}
