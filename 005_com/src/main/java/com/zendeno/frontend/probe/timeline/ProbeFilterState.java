/*
 * Filter criteria for probe timeline rows. OPEN accepts rows with a zero count and CLOSED accepts
 * rows with a non-zero count. Each value shows its localized label.
 */
package com.zendeno.frontend.probe.timeline;

import com.zendeno.frontend.timeline.sorting.FilterCriterion;
import com.zendeno.frontend.probes2.ProbeMessages;

public enum ProbeFilterState implements FilterCriterion
{
    OPEN(ProbeMessages.getString("control.object.filter.state.open")),
    CLOSED(ProbeMessages.getString("control.object.filter.state.closed"));

    private final String label;

    ProbeFilterState(String label)
    {
        this.label = label;
    }

    @Override
    public boolean acceptsZeroCount()
    {
        return this == OPEN;
    }

    @Override
    public boolean acceptsNonZeroCount()
    {
        return this == CLOSED;
    }

    @Override
    public String toString()
    {
        // The label is what a combo box shows for each state.
        return label;
    }
}
