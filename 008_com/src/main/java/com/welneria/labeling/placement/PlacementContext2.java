/*
 * Adds to PlacementBase a settable LabelModel reference and a byte mode, which starts at zero.
 */
package com.welneria.labeling.placement;

public class PlacementContext2 extends PlacementBase implements PlacementContext {

    private LabelModel placer;
    private byte mode = 0;

    public LabelModel getPlacer() {
        return placer;
    }

    public void setPlacer(LabelModel placer) {
        this.placer = placer;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Returns the value stored by setMode, not a separate field.
     */
    public byte getSideCode() {
        return mode;
    }

}
