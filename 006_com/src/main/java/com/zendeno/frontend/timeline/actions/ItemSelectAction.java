/*
 * Action bound to one fixed GraphType. Firing it sets that type on the GraphTypeController, and
 * the type's toString serves as both name and tooltip.
 */
package com.zendeno.frontend.timeline.actions;

import com.zendeno.chart.options.GraphType;
import com.zendeno.frontend.d.b.charts.GraphTypeController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ItemSelectAction extends AbstractAction {

    private GraphTypeController listener;
    private GraphType item;

    public ItemSelectAction(GraphTypeController listener, GraphType item) {
        this.listener = listener;
        this.item = item;
        String name = item.toString();
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
        // The action starts out disabled.
        setEnabled(false);
    }

    public GraphType getItem() {
        return item;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.setGraphType(item);
    }
}
