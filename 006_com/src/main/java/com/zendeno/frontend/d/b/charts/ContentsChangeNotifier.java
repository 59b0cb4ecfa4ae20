/*
 * Runnable that fires a contents-changed event spanning index 0 to the model's size.
 */
package com.zendeno.frontend.d.b.charts;

class ContentsChangeNotifier implements Runnable {
    final RefreshingListModel model;

    ContentsChangeNotifier(RefreshingListModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.fireContentsChanged(this, 0, model.getSize());
    }
}
