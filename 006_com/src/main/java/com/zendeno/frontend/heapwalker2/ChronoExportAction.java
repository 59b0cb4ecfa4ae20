/*
 * Turns the intervals selected on the allocation histogram into an object-set request for the
 * chrono view. For each interval it formats start and end labels and converts the interval to a
 * range. The labels feed a MultiPeriodReport, and the ranges feed an ItemsResponse numbered by the
 * owner's object-set count; both are then passed to setObjectSet.
 */
package com.zendeno.frontend.heapwalker2;

import com.zendeno.core.comm.c.request.ItemsResponse;
import com.zendeno.frontend.d.b.charts.Interval;
import com.zendeno.frontend.i.c.details.MultiPeriodReport;
import com.zendeno.frontend.heapwalker.inspections.actions.ActionBase;
import com.zendeno.frontend.heapwalker.chrono.AllocationHistogram;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ChronoExportAction extends ActionBase {

    final ChronoView owner;

    public ChronoExportAction(ChronoView owner, ChronoView window) {
        super(window);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Does nothing while the use button is disabled; ChronoEnabledListener ties that button to
        // the canvas's enabled state.
        if (!owner.getUseButton().isEnabled()) {
            return;
        }

        super.actionPerformed(evt);

        AllocationHistogram histogram = (AllocationHistogram) owner.chronoPanel.getCanvas();
        List ranges = histogram.getIntervals();
        String[] starts = new String[ranges.size()];
        String[] ends = new String[ranges.size()];
        List converted = new ArrayList(ranges.size());
        int i = 0;

        for (Iterator it = ranges.iterator(); it.hasNext(); i++) {
            Interval r = (Interval) it.next();

            // A negative start is shown as 0 in the label only; toRange still receives the
            // unclamped interval.
            starts[i] = histogram.formatValue(Math.max(0, r.getStart()), 3);
            ends[i] = histogram.formatValue(r.getEnd(), 3);
            converted.add(histogram.toRange(r));
        }

        MultiPeriodReport source = new MultiPeriodReport(starts, ends, owner.getView().getHeapWalker());
        ItemsResponse request = new ItemsResponse(owner.getObjectSetCount(), converted);

        owner.setObjectSet(request, source);
    }
}
