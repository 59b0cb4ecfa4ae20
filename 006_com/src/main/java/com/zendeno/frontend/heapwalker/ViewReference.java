/*
 * Holds a reference to a heap walker view and nothing else.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class ViewReference {

    final HeapWalkerView view;

    public ViewReference(HeapWalkerView view) {
        this.view = view;
    }
}
