/*
 * Builds the graph view's menu through a MenuBuilder. It takes actions from the GraphPanel, its
 * GraphLayoutTask and the GraphView itself and splits them by separators into navigation,
 * selection, removal, find, expand and collapse, zoom, layout, undo and redo, toggle, export and
 * help sections. The four layout actions are radio items in one ButtonGroup. selectAction and
 * populate keep the checked item and a LayoutAction in step. The hierarchic layout is checked once
 * the menu is built.
 */
package com.zendeno.frontend.graphview;

import com.welneria.framework.gui.TitledMenu;
import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ActionMenuItem;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.stacktrace.InitializedMenu;
import com.zendeno.frontend.ui.graph.text.GraphIcons;
import com.zendeno.frontend.ui.graph.text.GraphUndoRedoAction;
import com.zendeno.frontend.ui.graph.text.LayoutAction;
import com.zendeno.frontend.views.heapwalker.panels.references.actions.ToggleAction;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class GraphViewMenu extends InitializedMenu {

    private GraphView view;
    /**
     * Created only in buildMenu, so selectAction and populate need buildMenu to have run first; it
     * holds just the four layout radio items.
     */
    private ButtonGroup layoutGroup;

    public GraphViewMenu(GraphView view) {
        this.view = view;
        initialize();
    }

    /**
     * Checks the radio item bound to the given action; if no item uses that action, the selection
     * is left unchanged.
     */
    public void selectAction(LayoutAction layoutAction) {
        Enumeration<AbstractButton> e = layoutGroup.getElements();
        while(e.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.nextElement();
            // Compared by identity, so the exact action instance given to the menu item must be
            // passed in.
            if(layoutAction == item.getAction()) {
                layoutGroup.setSelected(item.getModel(), true);
                break;
            }
        }
    }
    
    /**
     * Returns the action of the checked layout item, or null when none is checked.
     */
    public LayoutAction populate() {
        Enumeration<AbstractButton> e = layoutGroup.getElements();
        while(e.hasMoreElements()) {
            JRadioButtonMenuItem item = (JRadioButtonMenuItem) e.nextElement();
            if(item.isSelected()) {
                return (LayoutAction) item.getAction();
            }
        }
        return null;
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        GraphPanel graphPanel = view.getGraphPanel();
        
        // The back action and the four reference actions are PRIORITY_HIGH; everything added after
        // the first separator is PRIORITY_LOW.
        builder.add(graphPanel.getNavigationHistory().getBackAction(), MenuBuilder.PRIORITY_HIGH);
        
        GraphLayoutTask layoutTask = graphPanel.getLayoutTask();
        builder.add(layoutTask.getOutgoingReferencesAction(), MenuBuilder.PRIORITY_HIGH);
        builder.add(layoutTask.getIncomingReferencesAction(), MenuBuilder.PRIORITY_HIGH);
        builder.add(layoutTask.getPathToRootAction(), MenuBuilder.PRIORITY_HIGH);
        builder.add(layoutTask.getFindPathAction(), MenuBuilder.PRIORITY_HIGH);
        
        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
        builder.add(graphPanel.getSelectAllAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getSelectNoneAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getInvertSelectionAction(), MenuBuilder.PRIORITY_LOW);
        
        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getRemoveSelectedAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getRemoveUnselectedAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getRemoveAllAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getCollapseSelectedAction(), MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.add(graphPanel.getFindAction(), MenuBuilder.PRIORITY_LOW);
        
        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.add(layoutTask.getExpandAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(layoutTask.getCollapseAction(), MenuBuilder.PRIORITY_LOW);
        
        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        JMenu zoomMenu = new TitledMenu(ActionLabels.get("zoom.menu"));
        zoomMenu.setIcon(Resources.ZOOM_ICON);
        zoomMenu.add(graphPanel.getZoomInAction());
        zoomMenu.add(graphPanel.getZoomOutAction());
        zoomMenu.add(graphPanel.getZoomToFitAction());
        zoomMenu.add(graphPanel.getActualSizeAction());
        builder.add(zoomMenu, MenuBuilder.PRIORITY_LOW);

        JMenu layoutMenu = new TitledMenu(FrontendMessages.getMessage("layout.menu"));
        layoutMenu.setIcon(GraphIcons.LAYOUT_ICON);
        layoutGroup = new ButtonGroup();
        // JMenu.add returns the item it was given, so each radio item is placed in the layout
        // submenu and in the button group in one step, making the four choices exclusive.
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphPanel.getHierarchicLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphPanel.getOrganicLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphPanel.getCircularLayoutAction())));
        layoutGroup.add(layoutMenu.add(new JRadioButtonMenuItem(graphPanel.getOrthogonalLayoutAction())));
        builder.add(layoutMenu, MenuBuilder.PRIORITY_LOW);

        GraphUndoRedoAction graphUndoRedoAction = view.getUndoRedoAction();
        builder.add(graphUndoRedoAction.getUndoAction(), MenuBuilder.PRIORITY_LOW);
        builder.add(graphUndoRedoAction.getRedoAction(), MenuBuilder.PRIORITY_LOW);

        builder.add(graphPanel.getRelayoutAction(), MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        ToggleAction action = layoutTask.getToggleAction();
        JMenuItem menuItem = new ActionMenuItem(action);
        // The item uses the toggle action's own button model, so its checked state is shared with
        // any other control bound to that model.
        menuItem.setModel(action.getButtonModel());
        builder.add(menuItem, MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.add(view.getExportAction(), MenuBuilder.PRIORITY_LOW);

        builder.addSeparator(MenuBuilder.PRIORITY_LOW);
        builder.add(((FrontendFrame) graphPanel.getHeapWalkerView().getFrame()).getHelpAction(), MenuBuilder.PRIORITY_LOW);
        
        // Runs after the group is filled, so the hierarchic layout starts out checked.
        selectAction(graphPanel.getHierarchicLayoutAction());
    }

}
