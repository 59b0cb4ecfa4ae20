/*
 * Statistics panel that names its counts "Calls"/"calls" when tracked and "Events"/"events"
 * otherwise.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.frontend.calltree2.AbstractStatsPanel;

public class TreeNodeModelBase extends AbstractStatsPanel {
    private boolean tracked;

    public TreeNodeModelBase(boolean recording) {
        this.tracked = recording;
        // tracked is set before buildLayout() so the name overrides return the right words.
        // shouldBuildLayout() runs inside the constructor, before any subclass field is set.
        if (shouldBuildLayout()) {
            buildLayout();
        }
    }

    protected boolean shouldBuildLayout() {
        return true;
    }

    @Override
    protected String getUnitName() {
        return tracked ? "Calls" : "Events";
    }

    @Override
    protected String getItemName() {
        return tracked ? "calls" : "events";
    }
}
