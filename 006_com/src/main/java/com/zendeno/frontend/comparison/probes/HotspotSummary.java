/*
 * Holds a root call node whose children are probe hot spots, together with the summed total value
 * used to size that tree.
 */
package com.zendeno.frontend.comparison.probes;

import com.zendeno.core.model.CallNode2;

class HotspotSummary
{
    private CallNode2 entries;
    private long total;

    public HotspotSummary(CallNode2 entries, long total)
    {
        this.entries = entries;
        this.total = total;
    }

    public CallNode2 getEntries()
    {
        return entries;
    }

    public long getTotal()
    {
        return total;
    }
}
