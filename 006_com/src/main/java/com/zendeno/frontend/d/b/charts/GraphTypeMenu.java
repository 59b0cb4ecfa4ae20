/*
 * Adds a "Graph Type" submenu to the inherited context menu, holding radio items for the
 * controller's area and line actions. Both items share one ButtonGroup, so at most one is
 * selected; selectGraphType lets the controller mark the current type in that group.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The graph type submenu in the context menu of a telemetry view component.
 */
public class GraphTypeMenu extends IntervalSelectionAction {

    private ButtonGroup graphTypeGroup;
    private GraphTypeController model;
    
    public GraphTypeMenu(GraphTypeController m) {
        super(m, false);

        model = m;
        initialize();
    }
    
    public void selectGraphType() {
        // graphTypeGroup is created in populate, so it is null until the menu has been built.
        model.selectCurrentType(graphTypeGroup);
    }

    @Override
    protected void populate(MenuBuilder menu) {
        
        super.populate(menu);

        JMenu graphTypeMenu = new KeyBindings("Graph Type");
        graphTypeMenu.setIcon(FrontendUtil.spacerIcon);
        // A new group is created on each populate, so selectGraphType acts on the items of the
        // menu built most recently.
        graphTypeGroup = new ButtonGroup();
        JRadioButtonMenuItem areaGraph = new JRadioButtonMenuItem(model.getAreaAction());
        graphTypeMenu.add(areaGraph);
        graphTypeGroup.add(areaGraph);
        JRadioButtonMenuItem lineGraph = new JRadioButtonMenuItem(model.getLineAction());
        graphTypeMenu.add(lineGraph);
        graphTypeGroup.add(lineGraph);
        menu.addItem(graphTypeMenu, MenuBuilder.PRIORITY_NORMAL);

        // The separator goes after the submenu at the same priority.
        menu.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
