/*
 * Adds one integer index to the inherited selection state, stored without checks.
 */
package com.zendeno.frontend.heapwalker.views.state;

public class IndexState
        extends SelectionState
{
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
