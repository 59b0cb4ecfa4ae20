/*
 * Builds the call graph's view menu from actions exposed by a CallGraphView2 and tracks which
 * graph layout is selected. populate fills the builder in a fixed order: expand and collapse, node
 * removal, source and bytecode, an action submenu, a filter check box, a zoom submenu, a layout
 * submenu of radio items, back and forward navigation, percentage display, the graph action,
 * record and stop, and the session action. The layout radio items share one ButtonGroup, so at
 * most one of them is selected. getSelectedLayout and setSelectedLayout read and change that
 * choice through the group.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.ActionCheckBoxMenuItem;
import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.StyledMenu;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.GuiUtil;
import com.zendeno.frontend.ProfilerSession;
import com.zendeno.frontend.common.views.ViewMenu;
import com.zendeno.frontend.common.views.graph.GraphIcons;
import com.zendeno.frontend.graph.view.LayoutAction;
import com.zendeno.frontend.views.cpu.callgraph.actions.ToggleOptionAction;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class CallGraphMenu
extends ViewMenu {
    /**
     * Source of every action and submenu placed in the menu; set once in the constructor.
     */
    private CallGraphView2 graph;
    /**
     * Created by populate and holding the four layout radio items, so getSelectedLayout and
     * setSelectedLayout need populate to have run first.
     */
    private ButtonGroup layoutGroup;
    private JCheckBoxMenuItem filterItem;

    public CallGraphMenu(CallGraphView2 graph) {
        this.graph = graph;
        this.initMenu();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        menu.add(this.graph.getExpandActionItem(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getCollapseAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getRemoveNodeAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getRemoveUnconnectedAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getRemoveAllButSelectedAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getShowSourceAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getShowBytecodeAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        // The submenu comes from the action menu of the object returned by canZoomOut(), which
        // also supplies the record and stop actions and the session further down.
        menu.add(this.graph.canZoomOut().getActionMenu().getSubMenu(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        // The check box takes the toggle action's own button model, so its checked state follows
        // that model and not only clicks on this item.
        ToggleOptionAction toggleAction = this.graph.canZoomIn();
        this.filterItem = new ActionCheckBoxMenuItem(toggleAction);
        this.filterItem.setModel(toggleAction.getButtonModel());
        menu.add(this.filterItem, MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        JMenu jmenu = new StyledMenu(GuiMessages.getString("zoom.menu"));
        jmenu.setIcon(GuiUtil.ZOOM_ICON);
        jmenu.add(this.graph.getZoomIn());
        jmenu.add(this.graph.getZoomOut());
        jmenu.add(this.graph.getFitToScreen());
        jmenu.add(this.graph.getZoomReset());
        menu.add(jmenu, MenuBuilder.VIEW_SPECIFIC);
        JMenu layoutMenu = new StyledMenu(FrontendMessages.getString("layout.menu"));
        layoutMenu.setIcon(GraphIcons.LAYOUT_ICON);
        this.layoutGroup = new ButtonGroup();
        // JMenu.add returns the item it inserted, and that item is then added to the group, which
        // keeps the layout items mutually exclusive.
        this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(this.graph.getLayoutAll())));
        this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(this.graph.getLayoutTree())));
        this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(this.graph.getLayoutCircle())));
        this.layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(this.graph.getLayoutRadial())));
        menu.add(layoutMenu, MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getNavigationHistory().getBackAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getNavigationHistory().getForwardAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getShowPercentAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.getGraphAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.canZoomOut().getRecordAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.add(this.graph.canZoomOut().getStopAction(), MenuBuilder.VIEW_SPECIFIC);
        menu.addSeparator(MenuBuilder.VIEW_SPECIFIC);
        // The session is cast to ProfilerSession to reach its session menu action; a session of
        // any other type would throw ClassCastException.
        menu.add(((ProfilerSession)this.graph.canZoomOut().getSession()).getSessionMenuAction(), MenuBuilder.VIEW_SPECIFIC);
    }

    /**
     * Walks the group's items and returns the action of the first selected one, or null when none
     * is selected; a ButtonGroup never has more than one selected item.
     */
    public LayoutAction getSelectedLayout() {
        Enumeration enumeration = this.layoutGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)enumeration.nextElement();
            if (!item.isSelected()) continue;
            return (LayoutAction)item.getAction();
        }
        return null;
    }

    /**
     * Compares each item's action with the argument by identity and selects the first match
     * through the group, which clears the previous selection; a layout not present in the menu
     * leaves the selection unchanged.
     */
    public void setSelectedLayout(LayoutAction layout) {
        Enumeration enumeration = this.layoutGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)enumeration.nextElement();
            if (layout != item.getAction()) continue;
            this.layoutGroup.setSelected(item.getModel(), true);
            break;
        }
    }
}
