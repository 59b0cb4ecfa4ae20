package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import java.util.List;

/**
 * Runnable that hands the given item list to the view panel.
 */
class UpdateListTask implements Runnable {

    final List items;
    final HeapWalkerView view;

    UpdateListTask(HeapWalkerView view, List items) {
        this.view = view;
        this.items = items;
    }

    @Override
    public void run() {
        view.viewPanel.setItems(items);
    }
}
