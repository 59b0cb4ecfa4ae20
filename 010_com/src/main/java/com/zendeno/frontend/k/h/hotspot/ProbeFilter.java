/*
 * Base row filter for probe events, tied to a ProbeEventsView, with a static check of whether an
 * event's type is one of the selected option ids.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.ui.framework.table.base.RowFilter;
import com.zendeno.frontend.ui.framework.table.base.TableViewBase;
import com.zendeno.frontend.views.probes.ProbeDescriptor;

import java.util.List;

public abstract class ProbeFilter extends RowFilter<ProbeEvent, ProbeEventOption> {

    /**
     * Scans the options in order and returns true at the first id equal to the event type, e.g.
     * type 3 against ids 1 and 3; an empty list gives false, so ProbeTreeTableBase then drops
     * every row.
     */
    public static boolean containsProbe(ProbeEvent row, List<ProbeEventOption> probes) {
        for (ProbeEventOption probe : probes) {
            int id = probe.getId();
            if (row.getType() == id) {
                return true;
            }
        }
        return false;
    }

    public ProbeFilter(ProbeEventsView<?, ?> owner) {
        super(owner);
    }

    protected ProbeEventsView<?, ?> getContainer() {
        // The cast holds because the only constructor takes a ProbeEventsView.
        return (ProbeEventsView<?, ?>) super.getView();
    }

    protected ProbeDescriptor getProbeSettings() {
        return getContainer().getContext().getDescriptor();
    }

    @Override
    protected TableViewBase getView() {
        return getContainer();
    }
}
