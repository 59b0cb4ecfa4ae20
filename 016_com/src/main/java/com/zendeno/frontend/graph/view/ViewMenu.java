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

/**
 * Menu for the reference graph. It holds its own layout radio group, separate from the one in
 * CallGraphView, so selecting a layout in one does not update the other.
 */
public class ViewMenu extends MenuProvider {
    private ReferenceGraphView graphView;
    private ButtonGroup layoutGroup;

    public ViewMenu(ReferenceGraphView graphView) {
        this.graphView = graphView;
        initMenu();
    }

    /**
     * Matches by action identity rather than equals. A LayoutAction that was not added to this
     * menu's group leaves the selection unchanged.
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
     * Returns null if no radio item is selected, for example when buildMenu has not run yet. The
     * layoutGroup is null before buildMenu, so both this method and selectLayout need the menu
     * built first.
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
        CallGraphView controller = graphView.getParentView();
        menuAdapter.add(controller.getContext().getHistoryBackAction(), MenuBuilder.TOP_SECTION);
        GraphTab graphTab = controller.getGraphTab();
        menuAdapter.add(graphTab.getLayoutAction(), MenuBuilder.TOP_SECTION);
        menuAdapter.add(graphTab.getFitAction(), MenuBuilder.TOP_SECTION);
        menuAdapter.add(graphTab.getLayoutDuringExpandAction(), MenuBuilder.TOP_SECTION);
        menuAdapter.add(graphTab.getTerminateLayoutAction(), MenuBuilder.TOP_SECTION);
        menuAdapter.addSeparator(MenuBuilder.TOP_SECTION);
        menuAdapter.add(controller.getLayoutAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getFitAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getExpandAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getRefreshAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getHistoryAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getFlatNavigationAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getExportAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getOptionsAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);
        menuAdapter.add(graphTab.getMergeExclusiveRootsAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(graphTab.getMergeInclusiveRootsAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);
        JMenu zoomMenu = new IconMenu(Strings.getString("zoom.menu"));
        zoomMenu.setIcon(Icons.ZOOM);
        zoomMenu.add(controller.getZoomInAction());
        zoomMenu.add(controller.getZoomOutAction());
        zoomMenu.add(controller.getZoomToFitAction());
        zoomMenu.add(controller.getActualSizeAction());
        menuAdapter.add(zoomMenu, MenuBuilder.MAIN_SECTION);

        JMenu layoutMenu = new IconMenu(FrontendMessages.getMessage("layout.menu"));
        layoutMenu.setIcon(LayoutSupport.LAYOUT_ICON);
        // A new group is created on every rebuild. The four layout items are mutually exclusive
        // only within this menu instance.
        layoutGroup = new ButtonGroup();
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getTreeLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getOrganicLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getCircularLayout())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(controller.getHierarchicLayout())));
        menuAdapter.add(layoutMenu, MenuBuilder.MAIN_SECTION);

        PathNavigation pathOptions = graphView.getPathNavigation();
        menuAdapter.add(pathOptions.getBackAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(pathOptions.getForwardAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.add(controller.getCenterAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);

        ShowInSnapshotsAction model = graphTab.getShowInSnapshotsAction();
        // The item shares the action's button model, so its checked state follows the action
        // wherever else the model is used.
        JMenuItem showInSnapshotsItem = new ActionMenuItem(model);
        showInSnapshotsItem.setModel(model.getButtonModel());
        menuAdapter.add(showInSnapshotsItem, MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);

        menuAdapter.add(graphView.getOutputAction(), MenuBuilder.MAIN_SECTION);
        menuAdapter.addSeparator(MenuBuilder.MAIN_SECTION);
        // The frame is cast to MainFrame, so this menu only works in views hosted by a MainFrame.
        menuAdapter.add(((MainFrame) controller.getController().getFrame()).getQuickSearchAction(), MenuBuilder.MAIN_SECTION);
        // Tree layout is reselected on every rebuild, regardless of the layout chosen before.
        selectLayout(controller.getTreeLayout());
    }
}
