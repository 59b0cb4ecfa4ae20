/*
 * Builds the context menu for a ReferenceGraphView. It pulls its actions from the parent
 * CallGraphView and that view's GraphTab, so the menu entries share their action objects with the
 * toolbar and the view's own menu. It keeps a separate ButtonGroup of the four layout radio items,
 * which each buildMenu call creates anew. selectLayout and getSelectedLayout work on that group,
 * so buildMenu must have run before either is called.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ActionMenuItem;
import com.welneria.framework.gui.IconMenu;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.Icons;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.filter.MenuProvider;
import com.zendeno.frontend.common.filter.actions.LayoutAction;
import com.zendeno.frontend.common.filter.actions.LayoutSupport;
import com.zendeno.frontend.common.filter.actions.PathNavigation;
import com.zendeno.frontend.view.heapwalker.panels.references.actions.ShowInSnapshotsAction;

import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class ViewMenu extends MenuProvider {
    private ReferenceGraphView graphView;
    /**
     * Null until the first buildMenu call and replaced on each one after that. It is a different
     * group from CallGraphView's, so the two stay in step only through calls to selectLayout.
     */
    private ButtonGroup layoutGroup;

    public ViewMenu(ReferenceGraphView graphView) {
        this.graphView = graphView;
        initMenu();
    }

    /**
     * Matches items to the given action by identity and selects that one; ButtonGroup then
     * deselects the rest. An action that is not in the group leaves the selection as it was.
     */
    public void selectLayout(LayoutAction selectedLayout) {
        Enumeration enumeration = layoutGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) enumeration.nextElement();
            if (selectedLayout == menuItem.getAction()) {
                layoutGroup.setSelected(menuItem.getModel(), true);
                break;
            }
        }
    }

    /**
     * Returns the action of the first selected item, or null when no item in the group is
     * selected.
     */
    public LayoutAction getSelectedLayout() {
        Enumeration enumeration = layoutGroup.getElements();
        while (enumeration.hasMoreElements()) {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) enumeration.nextElement();
            if (menuItem.isSelected()) {
                return (LayoutAction) menuItem.getAction();
            }
        }
        return null;
    }

    @Override
    protected void buildMenu(MenuBuilder menuAdapter) {
        // Top-priority entries come from the context and the tab; the high-priority entries come
        // from the controller, in groups split by separators.
        CallGraphView controller = graphView.getParentView();
        menuAdapter.add(controller.getContext().getHistoryBackAction(), MenuBuilder.PRIORITY_TOP);
        GraphTab graphTab = controller.getGraphTab();
        menuAdapter.add(graphTab.getLayoutAction(), MenuBuilder.PRIORITY_TOP);
        menuAdapter.add(graphTab.getFitAction(), MenuBuilder.PRIORITY_TOP);
        menuAdapter.add(graphTab.getLayoutDuringExpandAction(), MenuBuilder.PRIORITY_TOP);
        menuAdapter.add(graphTab.getTerminateLayoutAction(), MenuBuilder.PRIORITY_TOP);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_TOP);
        menuAdapter.add(controller.getLayoutAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getFitAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getExpandAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getRefreshAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getHistoryAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getFlatNavigationAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getExportAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getOptionsAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(graphTab.getMergeExclusiveRootsAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(graphTab.getMergeInclusiveRootsAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // The zoom order here is in, out, fit, actual size, which differs from the order in
        // CallGraphView's own menu.
        JMenu zoomMenu = new IconMenu(Strings.getString("zoom.menu"));
        zoomMenu.setIcon(Icons.ZOOM);
        zoomMenu.add(controller.getZoomInAction());
        zoomMenu.add(controller.getZoomOutAction());
        zoomMenu.add(controller.getZoomToFitAction());
        zoomMenu.add(controller.getActualSizeAction());
        menuAdapter.add(zoomMenu, MenuBuilder.PRIORITY_HIGH);

        JMenu layoutMenu = new IconMenu(FrontendMessages.getMessage("layout.menu"));
        layoutMenu.setIcon(LayoutSupport.LAYOUT_ICON);
        layoutGroup = new ButtonGroup();
        // New radio items wrap the controller's layout actions, so the same LayoutAction objects
        // back both this group and the view's group.
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getTreeLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getOrganicLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getCircularLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getHierarchicLayout())));
        menuAdapter.add(layoutMenu, MenuBuilder.PRIORITY_HIGH);

        PathNavigation pathOptions = graphView.getPathNavigation();
        menuAdapter.add(pathOptions.getBackAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(pathOptions.getForwardAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.add(controller.getCenterAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);

        ShowInSnapshotsAction model = graphTab.getShowInSnapshotsAction();
        JMenuItem showInSnapshotsItem = new ActionMenuItem(model);
        // The item takes the action's own button model, so its checked state follows the action
        // rather than a default model of the item.
        showInSnapshotsItem.setModel(model.getButtonModel());
        menuAdapter.add(showInSnapshotsItem, MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);

        menuAdapter.add(graphView.getOutputAction(), MenuBuilder.PRIORITY_HIGH);
        menuAdapter.addSeparator(MenuBuilder.PRIORITY_HIGH);
        // The controller's frame is cast to MainFrame to reach its quick search action.
        menuAdapter.add(((MainFrame) controller.getController().getFrame()).getQuickSearchAction(), MenuBuilder.PRIORITY_HIGH);
        // Marks the tree layout after the group is rebuilt, so a freshly built menu starts with
        // tree selected whatever layout was chosen before.
        selectLayout(controller.getTreeLayout());
    }
}
