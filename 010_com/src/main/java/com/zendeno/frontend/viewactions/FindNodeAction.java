/*
 * Toolbar action that searches the graph for a node, with a localized name, a find icon, a tooltip
 * and the standard find key stroke as accelerator.
 */
package com.zendeno.frontend.viewactions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.quicksearch.SearchKeys;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.graph.GraphAction;
import com.zendeno.frontend.view.graph.GraphView;

import java.awt.event.ActionEvent;

public class FindNodeAction extends GraphAction {
    public FindNodeAction(GraphView view) {
        super(view);
        initialize();
    }

    /**
     * Both constructors run the same initialize, so an action built without a view looks
     * identical.
     */
    public FindNodeAction() {
        initialize();
    }

    private void initialize() {
        setActionName(FrontendMessages.getMessage("find.node.action"));
        putValue(SMALL_ICON, Icons.FIND);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("find.node.description"));
        putValue(ACCELERATOR_KEY, SearchKeys.FIND_KEY_STROKE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.findNode();
    }
}
