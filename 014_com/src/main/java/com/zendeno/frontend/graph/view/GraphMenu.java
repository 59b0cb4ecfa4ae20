/*
 * Builds the context menu for a reference graph view and keeps track of which of its four layout
 * choices is selected. populate gathers actions from the owning tab, the tab's graph panel and the
 * graph's tab type. It arranges them into a top-priority block and a normal-priority block
 * separated by separators, and adds nested Zoom and Layout submenus. The Layout submenu's radio
 * items share layoutGroup, which only populate assigns, so selectLayout and buildItems need
 * populate to have run at least once. Each populate call ends by selecting the tab's first layout
 * action as the default.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.MenuBase;
import com.zendeno.frontend.graph.actions.GraphComponent;
import com.zendeno.frontend.graph.actions.GraphTabType;
import com.zendeno.frontend.graph.actions.LayoutAction;
import com.zendeno.frontend.referencegraph.actions.ShowObjectIdsAction;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class GraphMenu extends MenuBase
{
    /**
     * Source of the parent tab, the tab type (undo/redo) and the export action that fill the menu.
     */
    private ReferenceGraphView graph;
    /**
     * Radio group of the Layout submenu; null until populate runs, and replaced by a fresh group
     * on every populate call.
     */
    private ButtonGroup layoutGroup;

    public GraphMenu( ReferenceGraphView graph )
    {
        this.graph = graph;
        initialize();
    }

    /**
     * Selects the radio item whose action is the same instance as layoutAction, compared by
     * reference and not by equals; ButtonGroup clears the previously selected item. If no item
     * matches, the current selection is left unchanged.
     */
    public void selectLayout( LayoutAction layoutAction )
    {
        Enumeration<AbstractButton> buttons = layoutGroup.getElements();
        while ( buttons.hasMoreElements() )
        {
            // The cast holds because populate puts only JRadioButtonMenuItem instances into the
            // group.
            JRadioButtonMenuItem buitton = (JRadioButtonMenuItem) buttons.nextElement();
            if ( layoutAction == buitton.getAction() )
            {
                layoutGroup.setSelected( buitton.getModel(), true );
                // Stops at the first match; only one item per action is ever added.
                break;
            }
        }
    }

    /**
     * Returns the action of the selected layout item, or null when no item in the group is
     * selected; the group allows at most one selected item.
     */
    public LayoutAction buildItems()
    {
        Enumeration<AbstractButton> buttons = layoutGroup.getElements();
        while ( buttons.hasMoreElements() )
        {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) buttons.nextElement();
            if ( menuItem.isSelected() )
            {
                return (LayoutAction) menuItem.getAction();
            }
        }
        return null;
    }

    @Override
    protected void populate( MenuBuilder builder )
    {
        // Every entry below comes from this tab or its graph panel, so the tab's actions must
        // already exist when the menu is populated.
        ReferenceGraphTab tab = graph.getParentFrame();

        // Top-priority block: history, then the panel's refresh, select all, clear and copy
        // actions.
        builder.add( tab.getContext().getHistoryAction(), MenuBuilder.PRIORITY_TOP );
        ObjectGraphPanel panel = tab.getGraphPanel();
        builder.add( panel.getRefreshAction(), MenuBuilder.PRIORITY_TOP );
        builder.add( panel.getSelectAllAction(), MenuBuilder.PRIORITY_TOP );
        builder.add( panel.getClearAction(), MenuBuilder.PRIORITY_TOP );
        builder.add( panel.getCopyAction(), MenuBuilder.PRIORITY_TOP );
        builder.addSeparator( MenuBuilder.PRIORITY_TOP );

        // Normal-priority block, split by separators into layout actions, inspection actions, the
        // tab's remove action and expand/collapse.
        builder.add( tab.getPrimaryLayoutAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getSecondaryLayoutAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getTertiaryLayoutAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getInfoAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getPathAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getHighlightAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getPathSearchAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getScrollPane(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        builder.add( panel.getExpandAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( panel.getCollapseAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );

        // KeyBindings is used here as a titled JMenu; the submenu holds zoom in, zoom out, fit
        // content and reset zoom.
        JMenu zoomMenu = new KeyBindings( "Zoom" );
        zoomMenu.setIcon( IconLoader.ZOOM_ICON );
        zoomMenu.add( tab.getZoomInAction() );
        zoomMenu.add( tab.getZoomOutAction() );
        zoomMenu.add( tab.getFitContentAction() );
        zoomMenu.add( tab.getResetZoomAction() );
        builder.add( zoomMenu, MenuBuilder.PRIORITY_NORMAL );
        
        JMenu layoutMenu = new KeyBindings( "Layout" );
        layoutMenu.setIcon( GraphComponent.LAYOUT_ICON );
        // A new group on every populate, so the group only ever holds the items of the menu built
        // by the latest call.
        layoutGroup = new ButtonGroup();
        // JMenu.add returns the item it was given, so the same item sits both in the submenu and
        // in the group. The items are added in the order P, Q, S, R.
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( tab.getLayoutActionP() ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( tab.getLayoutActionQ() ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( tab.getLayoutActionS() ) ) );
        layoutGroup.add( layoutMenu.add( new JRadioButtonMenuItem( tab.getLayoutActionR() ) ) );
        builder.add( layoutMenu, MenuBuilder.PRIORITY_NORMAL );
        GraphTabType type = graph.getTabType();
        builder.add( type.getUndoAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( type.getRedoAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.add( tab.getFindAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        
        ShowObjectIdsAction idsAction = panel.getShowObjectIdsAction();
        // The check box takes its text from the action, but its model is swapped for the action's
        // toggle model. The check state therefore follows that shared model and not the item's own
        // default model.
        JMenuItem showIds = new JCheckBoxMenuItem( idsAction );
        showIds.setModel( idsAction.getToggleModel() );
        builder.add( showIds, MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        builder.add( graph.getExportAction(), MenuBuilder.PRIORITY_NORMAL );
        builder.addSeparator( MenuBuilder.PRIORITY_NORMAL );
        // Assumes the heap walker view's frame is a SessionFrame; any other frame type throws
        // ClassCastException here.
        builder.add( ( (SessionFrame) tab.getHeapWalkerView().getFrame() ).getHeapWalkerAction(), MenuBuilder.PRIORITY_NORMAL );

        // Makes the first layout action the default selection each time the menu is populated.
        selectLayout( tab.getLayoutActionP() );
    }
}
