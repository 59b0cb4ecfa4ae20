/*
 * Action that asks the attached graph view to find a node. Both constructors apply the same
 * localized name, find icon, tooltip and find keystroke. An instance built without a graph needs
 * setGraph before it fires.
 */
package com.zendeno.frontend.ui.graph.text;

import com.welneria.framework.gui.GuiIcons;
import com.welneria.framework.gui.keys.KeyStrokes;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class FindNodeAction extends GraphAction {
    public FindNodeAction(GraphView graph) {
        super(graph);
        this.initProperties();
    }

    public FindNodeAction() {
        this.initProperties();
    }

    private void initProperties() {
        this.setActionName(FrontendMessages.getMessage("find.node.action"));
        this.putValue("SmallIcon", GuiIcons.FIND);
        this.putValue("ShortDescription", FrontendMessages.getMessage("find.node.description"));
        this.putValue("AcceleratorKey", KeyStrokes.FIND);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.graph.findNode();
    }
}
