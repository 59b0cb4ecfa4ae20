package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.heap.walker.references.tree.SizeBarIcon;

/**
 * An icon that visualises a percentage together with an integer value.
 */
public class ValueHolder extends SizeBarIcon {

    /**
     * This is the bar's filled amount. The total is set separately through setTotalSize before
     * each cell is painted.
     */
    private long value;

    /**
     * Sets a new value that is displayed together with the percentage.
     */
    public void setValue(long newValue) {
        value = newValue;
    }

    @Override
    protected long getSelectedSize() {
        return value;
    }

    @Override
    protected int getExtraWidth(int totalWidth) {
        // No extra width is reserved next to the bar.
        return 0;
    }
}
