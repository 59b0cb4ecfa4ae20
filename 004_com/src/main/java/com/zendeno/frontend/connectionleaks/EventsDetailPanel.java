/*
 * Detail panel for an EventsView that adds the view's ShowEventAction, when the view has one, to
 * its toolbar group at high priority with a separator after it.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.toolbar.ToolbarGroup;
import com.zendeno.frontend.j.g.e.actions.ShowEventAction;

public class EventsDetailPanel extends ProbeEventsPanel {
    private EventsView view;

    public EventsDetailPanel(EventsView view) {
        super(view, false);
        this.view = view;
        initPanel();
    }

    @Override
    protected void addPanelActions(ToolbarGroup group) {
        super.addPanelActions(group);
        ShowEventAction detailPanel = view.getDetailPanel();
        // The view creates this action only for control-object probes, so it is null for all
        // others.
        if (detailPanel != null) {
            group.addAction(detailPanel, ToolbarGroup.PRIORITY_HIGH);
            group.addSeparator(ToolbarGroup.PRIORITY_HIGH);
        }
    }
}
