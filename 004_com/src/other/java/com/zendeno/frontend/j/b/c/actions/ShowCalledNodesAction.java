/*
 * Node relation action on a graph controller. It sets only its messages and icons itself; its
 * behaviour comes from the base class, picked by the flag pair false, true.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.actions.NodeRelationAction;
import com.zendeno.frontend.views.calls.graph.GraphController;

import javax.swing.Icon;

public class ShowCalledNodesAction extends NodeRelationAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_next_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_next_16.png");

    public ShowCalledNodesAction(GraphController graph) {
        // The sibling actions pass true, true and true, false, so these two flags are what tell
        // the three actions apart in the base class.
        super(graph, false, true);
        putValue(NAME, FrontendMessages.getMessage("show.called.nodes.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.called.nodes.description"));
        setToolbarText(FrontendMessages.getMessage("show.called.nodes.toolbar"));
    }
}
