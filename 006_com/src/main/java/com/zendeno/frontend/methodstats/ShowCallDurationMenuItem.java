/*
 * Popup menu for DistributionFrame. After the base entries, it adds a check box for the owner's
 * generateAction followed by a separator.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.i.b.c.actions.LogarithmicCountAction;
import com.zendeno.frontend.d.b.charts.IntervalSelectionAction;

import javax.swing.JCheckBoxMenuItem;

public class ShowCallDurationMenuItem extends IntervalSelectionAction {
    private DistributionFrame owner;
    private JCheckBoxMenuItem menuItem;

    public ShowCallDurationMenuItem(DistributionFrame owner) {
        super(owner, false);
        this.owner = owner;
        createMenu();
    }

    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        // Needs the owner's generateAction, which exists only after DistributionFrame.onInit.
        LogarithmicCountAction generateAction = owner.getGenerateAction();
        this.menuItem = new JCheckBoxMenuItem(generateAction);
        // Replacing the item's model with the action's shared toggle model keeps this check box in
        // step with syncSettings and handleItemEvent, which set that model.
        this.menuItem.setModel(generateAction.getToggleModel());
        builder.addItem(this.menuItem, MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
