/*
 * List model whose add and remove calls fire no interval events, so views learn of changes only
 * when refreshContents posts one contents-changed event.
 */
package com.zendeno.frontend.selectablelist;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.items.ListItem;

import javax.swing.DefaultListModel;

public class RefreshableListModel<R extends ListItem> extends DefaultListModel<R> {
    /**
     * Schedules the event for later through SwingLafUtils.invokeLater, covering indices 0 through
     * getSize().
     */
    public void refreshContents() {
        SwingLafUtils.invokeLater(new Runnable() {
            @Override
            public void run() {
                fireContentsChanged(this, 0, getSize());
            }
        });
    }

    // interval events are not fired; listeners are notified through refreshContents()
    @Override
    protected void fireIntervalRemoved(Object source, int index0, int index1) {
    }

    @Override
    protected void fireIntervalAdded(Object source, int index0, int index1) {
    }
}
