/*
 * Node relation action on a graph controller. It sets only its messages and icons itself; its
 * behaviour comes from the base class, picked by the flag pair true, false.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.actions.NodeRelationAction;
import com.zendeno.frontend.views.calls.graph.GraphController;

import javax.swing.Icon;

public class ShowCallingNodesAction extends NodeRelationAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_previous_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_previous_16.png");

    public ShowCallingNodesAction(GraphController graph) {
        // This pair is the reverse of the one the called nodes action passes (false, true).
        super(graph, true, false);
        putValue(NAME, FrontendMessages.getMessage("show.calling.nodes.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.calling.nodes.description"));
        setToolbarText(FrontendMessages.getMessage("show.calling.nodes.toolbar"));
    }
}
