/*
 * A ViewPanel whose provider is a HeapWalkerView; getController casts the stored provider back to
 * that type.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.ViewContext;
import com.zendeno.frontend.tables.ViewPanel;

public class HeapWalkerPage extends ViewPanel<ViewContext> {
    public HeapWalkerPage(HeapWalkerView controller) {
        super(controller);
    }

    public HeapWalkerView getController() {
        return (HeapWalkerView) getProvider();
    }
}
