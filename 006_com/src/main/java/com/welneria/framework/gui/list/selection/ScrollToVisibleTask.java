/*
 * Scrolls the owner's list back to its top-left corner by revealing an empty rectangle at the
 * origin.
 */
package com.welneria.framework.gui.list.selection;

class ScrollToVisibleTask implements Runnable {

    final JListView owner;
    ScrollToVisibleTask(JListView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.list.scrollRectToVisible(JListView.zeroRect);
    }
}
