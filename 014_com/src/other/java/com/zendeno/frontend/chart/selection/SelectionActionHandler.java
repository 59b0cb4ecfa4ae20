/*
 * Extends the chart's context menu with "Select Up To Here" and "Select From Here" items and the
 * clear-selection action, but only when the controller's selection mode is not NONE.
 * actionPerformed compares the event source with the two items it created and forwards selections,
 * at the last click x position, to the range-selection view; any other source goes to the base
 * handler.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class SelectionActionHandler extends ActionHandler {

    private static final Icon UP_TO_HERE_ICON = IconLoader.load("selection_uptohere_16.png");
    private static final Icon FROM_HERE_ICON = IconLoader.load("selection_fromhere_16.png");

    private JMenuItem selectUpToItem;
    private JMenuItem selectFromItem;

    public SelectionActionHandler(IntervalSelectionController controller) {
        this(controller, true);
    }

    /**
     * Passing false skips initialize(), leaving the caller to run it later.
     */
    protected SelectionActionHandler(IntervalSelectionController controller, boolean initNow) {
        super(controller);
        if (initNow) {
            initialize();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The host's chart is cast to AbstractRangeSelectionView before the source is checked, so
        // this handler requires such a chart.
        AbstractRangeSelectionView panel = (AbstractRangeSelectionView) getHost().getChart();
        Object source = e.getSource();
        // Sources are compared by identity; when the items were never created they are null and no
        // event matches them.
        if (source == selectUpToItem) {
            panel.selectUpToHere(getClickX());
        } else if (source == selectFromItem) {
            panel.selectFromHere(getClickX());
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        super.addMenuItems(menu);

        IntervalSelectionController controller
                = (IntervalSelectionController) getHost();
        // With mode NONE no items are added and both fields remain null.
        if (controller.getSelectionMode() != IntervalSelectionController.SelectionMode.NONE) {

            selectUpToItem = new JMenuItem("Select Up To Here", UP_TO_HERE_ICON);            
            selectUpToItem.addActionListener(this);

            selectFromItem = new JMenuItem("Select From Here", FROM_HERE_ICON);
            selectFromItem.addActionListener(this);

            menu.add(selectUpToItem, MenuBuilder.DEFAULT_GROUP);
            menu.add(selectFromItem, MenuBuilder.DEFAULT_GROUP);

            // The clear action and its separator go into a later group, DEFAULT_GROUP + 10, so
            // they are placed apart from the two select items.
            menu.add(controller.getClearAction(), MenuBuilder.DEFAULT_GROUP + 10);
            menu.addSeparator(MenuBuilder.DEFAULT_GROUP + 10);
        }
    }

}
