/*
 * Filter bar for the thread history view whose options are the ThreadStateFilter values; applying
 * a choice makes the owning view refresh its items, and the bar acts on the owner's view
 * component.
 */
package com.zendeno.frontend.threaddump;

import static com.zendeno.frontend.FrontendMessages.getMessage;

import com.welneria.framework.gui.HelpTopic;
import com.zendeno.frontend.display.base.FilterBar;
import com.zendeno.frontend.display.base.FilterSettings;

import javax.swing.JComponent;

public class ThreadStateFilterAction extends FilterBar {
    private ThreadHistoryView owner;

    public ThreadStateFilterAction(ThreadHistoryView owner) {
        super(owner);
        this.owner = owner;
    }

    /**
     * Returns every constant in declaration order, ALL, ALIVE, DEAD; getOptions hands the same
     * array to the bar.
     */
    protected ThreadStateFilter[] getFilters() {
        return ThreadStateFilter.values();
    }

    @Override
    public String getLabel() {
        return getMessage("usages.show.label");
    }

    @Override
    protected JComponent getTargetComponent() {
        return owner.getView();
    }

    /**
     * The filtering itself happens in the owner's refreshItems; this bar only triggers it.
     */
    @Override
    protected void runAction() {
        owner.refreshItems();
    }

    @Override
    public String getActionName() {
        return "showUsages";
    }

    @Override
    protected HelpTopic getHelpTopic() {
        return HelpTopic.of("threadHistory");
    }

    @Override
    protected FilterSettings[] getOptions() {
        return getFilters();
    }
}
