/*
 * Runnable that hands the given list to the heap walker's references view as its filter list. The
 * list is passed on exactly as given, so viewPanel must exist by the time the task runs.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import java.util.List;

public class UpdateListTask implements Runnable {

    final List items;
    final HeapWalkerView view;

    public UpdateListTask(HeapWalkerView view, List items) {
        this.view = view;
        this.items = items;
    }

    @Override
    public void run() {
        view.viewPanel.getReferencesView().setFilterList(items);
    }
}
