/*
 * Reacts to a change of the tree-mode selector. It refreshes the inner view's selection, then
 * reloads through onShow unless the owner has suppressEvents set.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BiggestObjectsListener implements ActionListener {

    final BiggestObjectsView owner;

    BiggestObjectsListener(final BiggestObjectsView owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        owner.biggestObjectsView.updateSelection();
        if (!owner.suppressEvents) {
            owner.onShow();
        }
    }
}
