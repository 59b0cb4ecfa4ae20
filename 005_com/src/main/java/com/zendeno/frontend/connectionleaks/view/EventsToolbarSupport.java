/*
 * List table of a ProbeEventsView, created with the flag false and initialized in its constructor.
 * Its context menu appends the CPU hot spots action at the lowest priority, followed by a spacer.
 * This happens only when the view has created that action.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.view.probes.events.actions.CpuHotSpotsAction;

public class EventsToolbarSupport extends LeakListTable {
    private ProbeEventsView probeView;

    public EventsToolbarSupport(ProbeEventsView probe) {
        super(probe, false);
        this.probeView = probe;
        // initialize runs only after probeView is assigned.
        initialize();
    }

    @Override
    protected void fillContextMenu(MenuBuilder menuBuilder) {
        super.fillContextMenu(menuBuilder);

        CpuHotSpotsAction cpuAction = probeView.getCpuHotSpotsView();
        if (cpuAction != null) {
            menuBuilder.addAction(cpuAction, MenuBuilder.PRIORITY_LOWEST);
            menuBuilder.addSpacer(MenuBuilder.PRIORITY_LOWEST);
        }
    }
}
