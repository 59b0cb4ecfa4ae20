/*
 * Adds an integer offset to the inherited selection state; the value is stored without checks.
 */
package com.zendeno.frontend.heapwalker.views.state;

public class OffsetState
        extends SelectionState
{
    private int offset;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
