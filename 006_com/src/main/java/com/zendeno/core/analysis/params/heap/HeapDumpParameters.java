package com.zendeno.core.analysis.params.heap;

import com.zendeno.agent.io.ObjectReadable;

/**
 * The request for the totals of a loaded heap dump, with the view options it is shown with.
 */
public class HeapDumpParameters implements ObjectReadable {
    private final boolean showGroups;
    private final boolean showCounts;
    private final boolean showTotals;
    private final boolean showPercent;
    private final boolean showRetained;

    public HeapDumpParameters(boolean showGroups, boolean showCounts, boolean showTotals, boolean showPercent,
                              boolean showRetained) {
        this.showGroups = showGroups;
        this.showCounts = showCounts;
        this.showTotals = showTotals;
        this.showPercent = showPercent;
        this.showRetained = showRetained;
    }
}
