/*
 * Builds the chart context menu for the distribution view, adding a logarithmic-scale checkbox
 * after the base selection items. The checkbox uses the view's LogarithmicDisplayAction and shares
 * its button model, so the menu item and anything else bound to that model show the same state.
 */
package com.zendeno.frontend.methodstatistics;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.methodstatistics.actions.LogarithmicDisplayAction;
import com.zendeno.frontend.chart.selection.SelectionActionHandler;

import javax.swing.JCheckBoxMenuItem;

public class DistributionMenu extends SelectionActionHandler {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private DistributionGraphView view;
    private JCheckBoxMenuItem    logarithmicItem;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public DistributionMenu(DistributionGraphView view) {
        super(view, false);

        this.view = view;
        initialize();
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);

        LogarithmicDisplayAction menuModel = view.getMenuModel();
        logarithmicItem = new JCheckBoxMenuItem(menuModel);
        // Sharing the model is needed; a fresh model would let the check mark drift from the
        // stored setting.
        logarithmicItem.setModel(menuModel.getButtonModel());

        menuBuilder.add(logarithmicItem, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
