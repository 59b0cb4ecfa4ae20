/*
 * Statistics panel for a selected subtree and for the whole tree, whose titles switch between call
 * and event wording. countsCalls picks the column titles directly, and through getCountOffset it
 * also picks the choice argument for the message patterns. Each title is an HTML paragraph
 * followed by a bullet list, and the list items depend on which of totals, self and alternate
 * values the panel shows.
 */
package com.zendeno.frontend.callstack.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.ui.stats.StatsPanel;

import java.util.ArrayList;
import java.util.List;

public class CallTreeStatistics extends StatsPanel {
	private boolean countsCalls;


    public CallTreeStatistics(boolean countsCalls) {
        this.countsCalls = countsCalls;
        // The layout is built only when createValueLabel returns true, which subclasses can
        // override. countsCalls is assigned first, so it is already in place for anything the
        // layout reads.
        if (createValueLabel()) {
            buildLayout();
        }
    }


    protected boolean createValueLabel() {
        return true;
    }


    @Override
    protected String getTotalTitle() {
        List<String> strings = new ArrayList<String>();
        int offset = getCountOffset();
        // Items are added in the order total, self, sum and self sum; when none of the three
        // groups is shown, the list is empty.
        if (showsTotals()) {
            strings.add(CommonMessages.getString("statistics.calls.subtree.total", offset));
            strings.add(CommonMessages.getString("statistics.calls.subtree.self", offset));
        }
        if (showsSelf()) {
            strings.add(CommonMessages.getString("statistics.calls.subtree.sum", offset));
        }
        if (showsAlt()) {
            strings.add(CommonMessages.getString("statistics.calls.subtree.self.sum", offset));
        }
        // With countsCalls false, the offset 1 makes the fallback pattern read "Statistics for
        // events in the selected subtree".
        return CommonMessages.buildHtml("statistics.calls.subtree", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>selected subtree</b> including recursive calls to the same node.</p>").
            format(offset) + SwingLafUtils.htmlBulletList(strings);
    }


    @Override
    protected String getSelfTitle() {
        List<String> strings = new ArrayList<String>();
        int offset = getCountOffset();
        if (showsTotals()) {
            strings.add(CommonMessages.getString("statistics.calls.all.total", offset));
            strings.add(CommonMessages.getString("statistics.calls.all.self", offset));
        }
        if (showsSelf()) {
            strings.add(CommonMessages.getString("statistics.calls.all.sum", offset));
        }
        if (showsAlt()) {
            strings.add(CommonMessages.getString("statistics.calls.all.self.sum", offset));
        }
        // Same structure as getTotalTitle, using the whole-tree message keys instead of the
        // subtree keys.
        return CommonMessages.buildHtml("statistics.calls.all", "<p>Statistics for {0,choice,0#calls|1#events} in the <b>entire tree</b> that is shown in this view.</p>").
            format(offset) + SwingLafUtils.htmlBulletList(strings);
    }


    @Override
    protected String getExtraTitle() {
        return countsCalls ? CommonMessages.getString("calls.column") : FrontendMessages.getMessage("events.column");
    }


    @Override
    protected String getAltTitle() {
        return countsCalls ? CommonMessages.getString("self.calls.column") : CommonMessages.getString("self.events.column");
    }


    // Choice index for the messages: 0 selects the call wording, 1 the event wording.
    private int getCountOffset() {
        return countsCalls ? 0 : 1;
    }
}
