/*
 * Builds the reference graph's popup menu from actions owned by the graph's ReferenceView, its
 * ReferenceGraphTab and the graph itself, and tracks which of the four layout radio items is
 * checked. populate reads every action from those objects, so the view must already have created
 * them. populate also creates the layoutGroup that setSelectedAction and getSelectedAction search,
 * so those two rely on populate having run. Matching is by action identity, so callers must pass
 * the same LayoutAction instances the view hands out.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.actions.ShowObjectIdsAction;
import com.zendeno.frontend.export.BaseMenu;
import com.zendeno.frontend.view.graph.LayoutAction;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class LayoutMenu extends BaseMenu
{

    /**
     * Graph whose view and tab supply most actions, and whose export action is added near the end
     * of the menu.
     */
    private ReferenceGraph panel;
    /**
     * Group of the four layout radio items; null until populate runs, and a fresh group is built
     * on each run.
     */
    private ButtonGroup layoutGroup;

    public LayoutMenu(ReferenceGraph panel)
    {
        this.panel = panel;
        initialize();
    }

    /**
     * Checks the item whose action is the very same instance as action (== comparison); an action
     * that matches no item leaves the current selection as it is.
     */
    public void setSelectedAction(LayoutAction action)
    {
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements())
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();
            if (action == item.getAction())
            {
                layoutGroup.setSelected(item.getModel(), true);
                break;
            }
        }
    }

    /**
     * Returns the action of the checked item, or null if none is checked; a ButtonGroup allows at
     * most one checked item, so the first found is the only one.
     */
    public LayoutAction getSelectedAction()
    {
        Enumeration elements = layoutGroup.getElements();
        while (elements.hasMoreElements())
        {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem)elements.nextElement();
            if (item.isSelected())
            {
                // The cast holds because every item in the group was built from one of the view's
                // LayoutAction getters.
                return (LayoutAction)item.getAction();
            }
        }

        return null;
    }

    @Override
    protected void populate(MenuBuilder menuBuilder)
    {
        // session is the ReferenceView behind the panel and controller is its tab; both must be
        // initialized, since every action below is read from them.
        ReferenceView session = panel.getView();
        ReferenceGraphTab controller = session.getController();
        // The graph view's use action and four tab actions form a high-priority group, split from
        // the normal-priority entries by the separator below.
        menuBuilder.addAction(session.getGraphView().getUseAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(controller.getGcRootsAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(controller.getCollectionAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(controller.getClassLoaderAction(), MenuBuilder.PRIORITY_HIGH);
        menuBuilder.addAction(controller.getRetainedAction(), MenuBuilder.PRIORITY_HIGH);

        menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // loadSettings and chooseOutputFile return the view's ShowIncomingReferencesAction and
        // ShowOutgoingReferencesAction, and getGridLayout returns its GraphToolbarAction.
        menuBuilder.addAction(session.loadSettings(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.getGridLayout(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        // storeSettings returns the view's RemoveItemAction, so this group holds the three removal
        // actions.
        menuBuilder.addAction(session.storeSettings(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.getPinAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.getHideAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.getReorderAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        menuBuilder.addAction(controller.getSelectedObjectsAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(controller.getInstancesAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        JMenu subMenu = new KeyBindings("Zoom");
        subMenu.setIcon(FrontendUtil.spacerIcon);
        subMenu.add(session.getZoomIn());
        subMenu.add(session.getZoomOut());
        subMenu.add(session.getZoomActual());
        subMenu.add(session.getZoomFit());
        menuBuilder.addItem(subMenu, MenuBuilder.PRIORITY_NORMAL);

        subMenu = new KeyBindings("Layout");
        subMenu.setIcon(ReferenceView.layoutIcon);
        // JMenu.add returns the item it added, so each radio item lands in both the submenu and
        // the group, letting only one layout be checked.
        layoutGroup = new ButtonGroup();
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(session.getRadioDefault())));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(session.getRadioWide())));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(session.getRadioNarrow())));
        layoutGroup.add(subMenu.add(new JRadioButtonMenuItem(session.getRadioTall())));
        menuBuilder.addItem(subMenu, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);

        ShowObjectIdsAction idsAction = controller.getToggleAction();
        // The checkbox takes text and handler from the action, then its model is replaced by the
        // action's own, so its checked state is that shared model.
        JMenuItem localItem = new JCheckBoxMenuItem(idsAction);
        localItem.setModel(idsAction.getModel());
        menuBuilder.addItem(localItem, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(session.getLayoutChanger(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(panel.getExportAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        // The cast assumes the profile's session is a FrontendFrame; otherwise a
        // ClassCastException ends populate before the default layout is checked.
        menuBuilder.addAction(((FrontendFrame)session.getProfile().getSession()).getHelpAction(), MenuBuilder.PRIORITY_NORMAL);
        // Runs last, once layoutGroup holds all four items, so the menu starts with the default
        // layout checked.
        setSelectedAction(session.getRadioDefault());
    }
}
