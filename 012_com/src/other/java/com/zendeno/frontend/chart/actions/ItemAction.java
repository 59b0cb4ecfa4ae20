/*
 * Menu action for one graph type; when triggered, it switches the controller to that mode.
 */
package com.zendeno.frontend.chart.actions;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.chart.GraphController;
import com.zendeno.frontend.chart.options.GraphType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ItemAction extends AbstractAction {
    private GraphController<?, ?> container;
    private GraphType item;

    public ItemAction(GraphController<?, ?> container, GraphType item) {
        this.container = container;
        this.item = item;
        // The type's toString serves as both the label and the tooltip, and the spacer icon is set
        // as the small icon. The action starts disabled.
        String name = item.toString();
        putValue(Action.NAME, name);
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, name);
        setEnabled(false);
    }

    public GraphType getItem() {
        return item;
    }

    public void actionPerformed(ActionEvent e) {
        container.setMode(item);
    }
}
