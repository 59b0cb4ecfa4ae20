/*
 * Holds a raw list of items as heap walker view state; the setter keeps the caller's list
 * reference.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.zendeno.frontend.heapwalker.HeapWalkerViewState;

import java.util.List;

public class ChronoModel
        extends HeapWalkerViewState
{
    private List items;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
