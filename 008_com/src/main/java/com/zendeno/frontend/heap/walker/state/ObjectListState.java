/*
 * Keeps a WindowItem list as a SelectionContext; setItems stores the given list itself, not a
 * copy, so later changes to it show through getItems.
 */
package com.zendeno.frontend.heap.walker.state;

import com.zendeno.frontend.heap.walker.SelectionContext;
import com.zendeno.frontend.ui.common.list.WindowItem;

import java.util.List;

public class ObjectListState
extends SelectionContext {
    private List<WindowItem> items;

    public List<WindowItem> getItems() {
        return this.items;
    }

    public void setItems(List<WindowItem> items) {
        this.items = items;
    }
}
