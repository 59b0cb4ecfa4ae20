/*
 * Content panel for the events tab that places the tab's optional events-view action, with a
 * separator, in its menu after the inherited entries.
 */
package com.zendeno.frontend.probe.events;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.probe.events.ui.EventsView;

public class EventsPanel extends AbstractEventsPanel {
    private ProbeEventsTab pet;

    public EventsPanel(ProbeEventsTab pet) {
        super(pet, false);
        // addMenuActions reads pet, so it is assigned before initialize() runs.
        this.pet = pet;
        initialize();
    }

    @Override
    protected void addMenuActions(MenuBuilder menuBuilder) {
        super.addMenuActions(menuBuilder);
        
        final EventsView ev = pet.getEventsView();
        // Null when the probe has no control-object view; the menu then gets neither the action
        // nor its separator.
        if (ev != null) {
            menuBuilder.addAction(ev, MenuBuilder.PRIORITY_NORMAL + 40);
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        }
    }
}
