/*
 * Builds the row context menu for an aggregation panel. The panel's main and secondary actions go
 * in the top group. The model switch and model option actions, then the extra and final actions,
 * follow in the default group, each pair set off by separators.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.view.table.ViewPopupMenu;
import com.zendeno.frontend.ui.view.table.action.ModelOptionAction;
import com.zendeno.frontend.ui.view.table.action.ModelSwitchAction;

public class AllocationsPanelRenderer
    extends ViewPopupMenu
{

    public AllocationsPanelRenderer(AggregationPanel panel)
    {
        this(panel, true);
    }

    protected AllocationsPanelRenderer(AggregationPanel panel,
                                       boolean addDefaults)
    {
        super(panel);

        // With addDefaults false, initItems is not called here and is left to the caller.
        if (addDefaults)
            initItems();
    }

    @Override
    protected void layoutRows(MenuBuilder builder)
    {
        super.layoutRows(builder);

        AggregationPanel panel = (AggregationPanel) getOwner();
        ModelSwitchAction modelAction = panel.getModelSwitchAction();
        ModelOptionAction optionalAction = panel.getModelOptionAction();

        builder.addAction(panel.getMainAction(), MenuBuilder.PRIORITY_TOP);
        // The offset of 10 from PRIORITY_TOP gives the secondary action a priority distinct from
        // the main action.
        builder.addAction(panel.getSecondaryAction(), 10+MenuBuilder.PRIORITY_TOP);

        builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
        builder.addAction(modelAction, MenuBuilder.GROUP_DEFAULT);
        builder.addAction(optionalAction, MenuBuilder.GROUP_DEFAULT);

        builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
        builder.addAction(panel.getExtraAction(), MenuBuilder.GROUP_DEFAULT);
        builder.addAction(panel.getFinalAction(), MenuBuilder.GROUP_DEFAULT);
        builder.addSeparator(MenuBuilder.GROUP_DEFAULT);
    }
}
