/*
 * Lists the four ways allocations can be shown, each carrying the display label that toString
 * returns; for example, TREE gives "Allocation tree".
 */
package com.zendeno.frontend.heapwalker.allocations;

public enum AllocationViewMode {
    CUMULATED_TREE("Cumulated allocation tree"),
    TREE("Allocation tree"), 
    TREE_MAP("Allocation tree map"),
    HOTSPOTS("Allocation hot spots");
    
    private String label;

    private AllocationViewMode(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
