/*
 * Lists the four allocation view kinds. Each carries a display label that toString returns, so a
 * constant shows as its label wherever it is turned into text.
 */
package com.zendeno.frontend.heapwalker.allocations;

public enum AllocationViewType
{
    CUMULATED_TREE("Cumulated allocation tree"),
    TREE("Allocation tree"),
    TREE_MAP("Allocation tree map"),
    HOTSPOTS("Allocation hot spots");

    private String label;

    private AllocationViewType(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
