/*
 * Toolbar action that asks the graph view it was given to generate its graph whenever it fires.
 * The constructor fills in its name, tooltip and toolbar text from message keys and attaches a
 * small and a large icon.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.graph.MethodGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GenerateGraphAction extends ToolbarAction {
    /**
     * Both icons are static, so each size is loaded once when the class initializes and is shared
     * by every instance.
     */
    private static final Icon largeIcon = FrontendUtil.loadImage("create_graph_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("create_graph_16.png");
    private MethodGraphView graphView;

    public GenerateGraphAction(MethodGraphView graphView) {
        this.graphView = graphView;
        putValue(NAME, FrontendMessages.getMessage("generate.graph.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("generate.graph.description"));
        setToolbarText(FrontendMessages.getMessage("generate.graph.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        graphView.generateGraph();
    }
}
