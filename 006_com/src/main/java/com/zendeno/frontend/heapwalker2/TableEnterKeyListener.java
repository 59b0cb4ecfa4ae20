/*
 * Key listener that fires the nested view owner's use action on Enter. It consumes the event so
 * that the table's own Enter key binding is not processed.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TableEnterKeyListener extends KeyAdapter {
    final NestedTableView view;

    TableEnterKeyListener(NestedTableView nestedTableView) {
        this.view = nestedTableView;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            view.owner.fireUse();
            evt.consume();
        }
    }
}
