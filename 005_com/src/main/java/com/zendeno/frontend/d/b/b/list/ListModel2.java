/*
 * List model that suppresses add and remove events, so views hear of changes only when refresh is
 * called after a batch of edits.
 */
package com.zendeno.frontend.d.b.b.list;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.profile.NamedItem;

import javax.swing.DefaultListModel;

public class ListModel2<R extends NamedItem> extends DefaultListModel<R> {

    public ListModel2() {
    }

    @Override
    protected void fireIntervalRemoved(Object source, int index0, int index1) {
        // disable
    }

    @Override
    protected void fireIntervalAdded(Object source, int index0, int index1) {
        // disable
    }

    /**
     * Schedules a single contents-changed event through SwingUtils.runLater, covering index 0 up
     * to the current size.
     */
    public void refresh() {
        SwingUtils.runLater(new Runnable() {
            @Override
            public void run() {
                fireContentsChanged(this, 0, getSize());
            }
        });
    }
}
