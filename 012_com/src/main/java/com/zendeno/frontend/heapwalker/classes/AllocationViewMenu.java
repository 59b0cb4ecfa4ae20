/*
 * Builds the menu for a references view by adding actions to an ImportContext: navigation,
 * highlight, usage, graph and bytecode actions, a zoom submenu, a layout submenu of radio items,
 * an object-id toggle, export, element info and help, all in GROUP_MID and separated by spacers.
 * The four layout radio items share one ButtonGroup, which setSelectedAction and getSelectedAction
 * use to map between a LayoutAction and the selected item. That group is only created inside
 * build, so the two selection methods depend on build having run first.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.actions.LayoutAction;
import com.zendeno.frontend.detail.InitializableMenu;
import com.zendeno.frontend.heapwalker.actions.ObjectIdsToggleAction;
import com.zendeno.frontend.ui.components.ImportContext;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class AllocationViewMenu extends InitializableMenu
{
    private ReferencesView2 parentView;
    /**
     * Holds the four layout radio items, so at most one of them is selected; it is null until
     * build creates it.
     */
    private ButtonGroup layoutGroup;

    public AllocationViewMenu(ReferencesView2 parentView)
    {
        this.parentView = parentView;
        initialize();
    }
    /**
     * Selects the first radio item whose action is the same instance as the argument, compared
     * with ==, not equals. If no item matches, the current selection stays as it is.
     */
    public void setSelectedAction(LayoutAction action)
    {
        for (Enumeration e = layoutGroup.getElements(); e.hasMoreElements();)
        {
            JRadioButtonMenuItem button = (JRadioButtonMenuItem) e.nextElement();
            if (action == button.getAction())
            {
                layoutGroup.setSelected(button.getModel(), true);
                return;
            }
        }
    }

    /**
     * Returns the action of the selected radio item, or null when no item in the group is
     * selected.
     */
    public LayoutAction getSelectedAction()
    {
        for (Enumeration e = layoutGroup.getElements(); e.hasMoreElements();)
        {
            JRadioButtonMenuItem button = (JRadioButtonMenuItem) e.nextElement();
            if (button.isSelected())
            {
                return (LayoutAction) button.getAction();
            }
        }
        return null;
    }

    protected void build(ImportContext context)
    {
        ReferencesView referencesView = parentView.getReferencesView();
        // Items appear in the menu in the order of these addActionLast calls, and each
        // addSpacerLast call closes one visual group.
        context.addActionLast(referencesView.getBackAction(), ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getForwardAction(), ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getUpAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getHighlightAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getUseObjectsAction(), ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getUseCollectionAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getGraphAction(), ImportContext.GROUP_MID);
        context.addActionLast(referencesView.getBytecodeAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        JMenu zoomMenu = new ShortcutMenu("Zoom");
        zoomMenu.setIcon(FrontendUtil.spacerIcon);
        zoomMenu.add(referencesView.getZoomInAction());
        zoomMenu.add(referencesView.getZoomOutAction());
        zoomMenu.add(referencesView.getZoomResetAction());
        zoomMenu.add(referencesView.getZoomFitAction());
        context.appendItem(zoomMenu, ImportContext.GROUP_MID);

        JMenu layoutMenu = new ShortcutMenu("Layout");
        layoutMenu.setIcon(ReferencesView.LAYOUT_ICON);
        layoutGroup = new ButtonGroup();
        // JMenu.add returns the item it was given, so each line both places the radio item in the
        // submenu and registers it in the group.
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(referencesView.getTreeLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(referencesView.getRadialLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(referencesView.getCircleLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(referencesView.getGridLayoutAction())));
        context.appendItem(layoutMenu, ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        ObjectIdsToggleAction idsAction = referencesView.getObjectIdsAction();
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(idsAction);
        // Swaps in the toggle action's own model, so the check mark follows that model's state
        // instead of a separate default model.
        item.setModel(idsAction.getModel());
        context.appendItem(item, ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);

        context.addActionLast(referencesView.getExportAction(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        context.addActionLast(parentView.getElementInfo(), ImportContext.GROUP_MID);
        context.addSpacerLast(ImportContext.GROUP_MID);
        // The cast assumes the window's frame is a FrontendFrame; any other frame type fails here
        // with a ClassCastException.
        context.addActionLast(((FrontendFrame) referencesView.getContainer().getWindow().getFrame()).getHelpAction(), ImportContext.GROUP_MID);

        // Makes the tree layout the default selection once the group exists.
        setSelectedAction(referencesView.getTreeLayoutAction());
    }
}
