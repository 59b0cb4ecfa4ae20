/*
 * Fills the context menu of a control-object view with the base items, then the view's tracker
 * submenu and aggregation action when they exist, then the events menu, all at high priority and
 * followed by a separator.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.data.view.table.PopupMenuBase;
import com.zendeno.frontend.views.aggregation.actions.AggregationAction;
import com.zendeno.frontend.views.probes.base.actions.AddToTrackerMenu;

public class ControlObjectPopupMenu extends PopupMenuBase
{
    private ControlObjectView owner;

    public ControlObjectPopupMenu(ControlObjectView owner)
    {
        super(owner);
        this.owner = owner;

        // initMenu runs only after owner is set, because configureItems reads the owner.
        initMenu();
    }

    @Override
    protected void configureItems(MenuBuilder builder)
    {
        super.configureItems(builder);

        // The tracker submenu and the aggregation action are optional and are skipped when the
        // view returns null for them.
        AddToTrackerMenu trackerMenu = owner.getTrackerMenu();
        if (trackerMenu != null) {
            builder.add(trackerMenu.buildMenu(), MenuBuilder.PRIORITY_HIGH);
        }

        AggregationAction aggregationAction = owner.getAggregationAction();
        if (aggregationAction != null) {
            builder.add(aggregationAction, MenuBuilder.PRIORITY_HIGH);
        }

        // The events menu is added without a null check, so the view must always supply one.
        builder.add(owner.getEventsMenu(), MenuBuilder.PRIORITY_HIGH);

        builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
}
