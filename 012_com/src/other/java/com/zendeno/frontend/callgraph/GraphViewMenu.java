/*
 * Builds the call-graph view menu from actions the graph panel and its frame provide. All entries
 * go into the middle group in order, split by spacers: node expansion and removal, source and
 * bytecode views, the signature tooltip toggle, a Zoom submenu, a Layout submenu with a reset
 * action, graph creation and node adding, and a display action. The Layout submenu's radio items
 * share one ButtonGroup. The two layout accessors walk that group to read or set the chosen
 * layout, so both depend on build having created it.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.detail.InitializableMenu;
import com.zendeno.frontend.actions.LayoutAction;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.callgraph.actions.ShowSignatureTooltipsAction;
import com.zendeno.frontend.heapwalker.classes.ReferencesView;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class GraphViewMenu extends InitializableMenu {
    private CallGraphPanel graph;
    private ButtonGroup layoutGroup;
    private JCheckBoxMenuItem signatureTooltipsItem;

    public GraphViewMenu(CallGraphPanel graph) {
        this.graph = graph;
        initialize();
    }

    protected void build(ImportContext context) {
        context.addActionLast(graph.getExpandCalleesAction(), ImportContext.GROUP_MID);
        context.addActionLast(graph.getExpandCallersAction(), ImportContext.GROUP_MID);
        context.addActionLast(graph.getRemoveNodeAction(), ImportContext.GROUP_MID);
        context.addActionLast(graph.getRemoveUnconnectedAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        context.addActionLast(graph.getShowSourceAction(), ImportContext.GROUP_MID);
        context.addActionLast(graph.getShowBytecodeAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        ShowSignatureTooltipsAction showSignatureTooltipsAction = graph.getToggleAction();
        // The item takes its text and icon from the action, then is given the action's own toggle
        // model. Its check mark and the action's selection state are therefore one object, which
        // ShowSignatureTooltipsAction reads when it fires.
        signatureTooltipsItem = new JCheckBoxMenuItem(showSignatureTooltipsAction);
        signatureTooltipsItem.setModel(showSignatureTooltipsAction.getModel());
        context.appendItem(signatureTooltipsItem, ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        JMenu zoomMenu = new ShortcutMenu("Zoom");
        zoomMenu.setIcon(FrontendUtil.spacerIcon);
        zoomMenu.add(graph.getZoomInAction());
        zoomMenu.add(graph.getZoomOutAction());
        zoomMenu.add(graph.getZoomFitAction());
        zoomMenu.add(graph.getZoomOneAction());
        context.appendItem(zoomMenu, ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        JMenu layoutMenu = new ShortcutMenu("Layout");
        layoutMenu.setIcon(ReferencesView.LAYOUT_ICON);
        layoutGroup = new ButtonGroup();
        // JMenu.add returns the item it added, so the same radio item goes into both the submenu
        // and the group, making the four layout choices mutually exclusive. Their order in the
        // menu is one, four, two, three.
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graph.getLayoutStyleOne())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graph.getLayoutStyleFour())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graph.getLayoutStyleTwo())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graph.getLayoutStyleThree())));
        context.appendItem(layoutMenu, ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(graph.getResetLayoutAction(), ImportContext.GROUP_MID);

        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(graph.getFrame().getCreateGraphButton(), ImportContext.GROUP_MID);
        context.addActionLast(graph.getFrame().getAddNodesButton(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(graph.getFrame().getPanel().getDisplayAction(), ImportContext.GROUP_MID);
    }

    public LayoutAction getSelectedLayout() {
        // Returns the action of the first selected radio item, or null when none is selected. Each
        // item's action must be a LayoutAction or the cast throws.
        for (Enumeration<AbstractButton> buttons = layoutGroup.getElements(); buttons.hasMoreElements();) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) buttons.nextElement();
            if (item.isSelected())
                return (LayoutAction) item.getAction();
        }

        return null;
    }

    public void setSelectedLayout(LayoutAction action) {
        // Matches each item's action by identity. An action not in the group leaves the current
        // selection as it is, while a match selects its item through the group, which deselects
        // the previous one.
        for (Enumeration<AbstractButton> buttons = layoutGroup.getElements(); buttons.hasMoreElements();) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) buttons.nextElement();
            if (action == item.getAction()) {
                layoutGroup.setSelected(item.getModel(), true);
                return;
            }
        }
    }
}
