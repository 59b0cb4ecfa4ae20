/*
 * Node relation action on a graph controller. It sets only its messages and icons itself; its
 * behaviour comes from the base class, picked by passing true for both flags.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.actions.NodeRelationAction;
import com.zendeno.frontend.views.calls.graph.GraphController;

import javax.swing.Icon;

public class ShowCallingAndCalledNodesAction extends NodeRelationAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_both_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_both_16.png");

    public ShowCallingAndCalledNodesAction(GraphController graph) {
        // This is the only one of the three sibling actions to pass true for both flags; the
        // others pass false, true and true, false.
        super(graph, true, true);
        putValue(NAME, FrontendMessages.getMessage("show.calling.and.called.nodes.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.calling.and.called.nodes.description"));
        setToolbarText(FrontendMessages.getMessage("show.calling.and.called.nodes.toolbar"));
    }
}
