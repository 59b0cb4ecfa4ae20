/*
 * A DefaultListModel of Row2 whose add and remove interval events are dropped. Listeners hear of
 * changes only when refresh() fires a single contents-changed event for the whole range on the
 * event thread.
 */
package com.zendeno.frontend.chart.selection;

import com.zendeno.core.metrics2.Row2;
import com.zendeno.frontend.IconLoader;

import javax.swing.DefaultListModel;

public class BookmarkListModel extends DefaultListModel<Row2>
{
    public void refresh() {
        IconLoader.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                fireContentsChanged(this, 0, getSize());
            }
        });
    }

    // interval events are suppressed, listeners are only notified through refresh()
    @Override
    protected void fireIntervalRemoved(Object source, int index0, int index1) { }

    @Override
    protected void fireIntervalAdded(Object source, int index0, int index1) { }
}
