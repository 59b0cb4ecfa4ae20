/*
 * Builds the call graph view's menu from actions that the view and its owner supply: graph
 * building and pruning, expand and collapse, a checkbox tied to a toggle model, a zoom submenu, a
 * layout submenu of radio items, export, the record and add-nodes actions, and the frame's
 * view-menu action. All four layout radio items share one ButtonGroup. After populate has run,
 * callers read or change the current layout action through that group.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseMenu;
import com.zendeno.frontend.view.graph.LayoutAction;
import com.zendeno.frontend.callgraph.actions.ShowSignatureTooltipsAction;
import com.zendeno.frontend.heapwalker.graph.path.ReferenceView;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 *Menu class for managing the call graph menus.
 */
public class CallGraphMenu extends BaseMenu {
    /**
     * Source of every action in the menu. Its owner also supplies the record and add-nodes actions
     * and the session frame.
     */
    private CallGraphView view;

    /**
     * Created anew on each populate call. getSelectedAction and setSelectedAction depend on it, so
     * populate must have run before either is called.
     */
    private ButtonGroup layoutGroup;
    /**
     * Kept so the checkbox that populate creates stays reachable after the menu is built.
     */
    private JCheckBoxMenuItem toggleItem;

    /**
     * The view is assigned before initialize() because populate dereferences it for every action
     * it adds.
     */
    public CallGraphMenu(CallGraphView view) {
        this.view = view;
        initialize();
    }

    @Override
    protected void populate(MenuBuilder builder) {
        //Components for building a call graph:
        builder.addAction(view.getCalleesAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getCallersAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getRemoveAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getPruneAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getFilterAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Expand/collapse nodes:
        builder.addAction(view.getExpandAllAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getCollapseAllAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Layout:
        ShowSignatureTooltipsAction toggleAction = view.getAutoLayoutAction();
        // The item's model is replaced with the action's toggle model, so its check state follows
        // any other control bound to that model. CallGraphView2.onItemAdded sets that same model
        // from the auto-layout setting.
        toggleItem = new JCheckBoxMenuItem(toggleAction);
        toggleItem.setModel(toggleAction.getToggleModel());
        builder.addItem(toggleItem, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Zoom
        JMenu zoomMenu = new KeyBindings("Zoom");
        zoomMenu.setIcon(FrontendUtil.spacerIcon);
        zoomMenu.add(view.getZoomInAction());
        zoomMenu.add(view.getZoomOutAction());
        zoomMenu.add(view.getZoomFitAction());
        zoomMenu.add(view.getZoomSelectionAction());
        builder.addItem(zoomMenu, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Layout menu:
        JMenu layoutMenu = new KeyBindings("Layout");
        layoutMenu.setIcon(ReferenceView.layoutIcon);
        // Radio items in one ButtonGroup are mutually exclusive, so at most one layout action is
        // selected at a time.
        layoutGroup = new ButtonGroup();
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getTreeLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getFlowLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getSpiralLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(view.getGridLayoutAction())));
        builder.addItem(layoutMenu, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Show key
        builder.addAction(view.getExportAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        //Graph calculation:
        builder.addAction(view.getOwner().getRecordButton(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.getOwner().getGraphAction(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        // The cast assumes the owner's frame is always a FrontendFrame; any other frame type
        // throws ClassCastException here.
        // The frame's "View Settings" action (the call graph's options live in its CallGraphSettingsDialog).
        builder.addAction(((FrontendFrame)view.getOwner().getSession()).getViewMenuAction(), MenuBuilder.PRIORITY_NORMAL);
    }

    /**
     *Returns the layout action that is currently selected in the layout subgroup.
     *@return LayoutAction
     */
    public LayoutAction getSelectedAction() {
        // Walks the group's items in insertion order and returns the action of the first selected
        // one. The cast assumes every item's action is a LayoutAction.
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) elements.nextElement();
            if (item.isSelected()) {
                return (LayoutAction) item.getAction();
            }
        }
        // Reached when no radio item is selected yet, for example before the user has picked a
        // layout.
        return null;
    }

    /**
     *Sets the layout action to be selected in the layout subgroup.
     *@param action LayoutAction
     */
    public void setSelectedAction(LayoutAction action) {
        // Matches by object identity against each item's action. If the action belongs to no item,
        // the current selection is left unchanged.
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) elements.nextElement();
            if (action == item.getAction()) {
                // ButtonGroup.setSelected with true also deselects the previously selected item.
                layoutGroup.setSelected(item.getModel(), true);
                break;
            }
        }
    }

}
