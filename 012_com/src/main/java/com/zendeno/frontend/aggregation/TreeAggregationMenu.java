/*
 * Extends the aggregation menu with summary, group, color-icon and filter entries taken from its
 * owner. When the liveness type changes, callers use updateForDataType to update the icon and to
 * show the filter entry only for a type other than NONE.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.frontend.view.aggregation.action.ColorIconItem;
import com.zendeno.frontend.view.detail.menu.ImportContext;

import javax.swing.JMenuItem;

public class TreeAggregationMenu extends AggregationMenu {
    private JMenuItem filterItem;
    private ColorIconItem iconItem;
    private Model owner;

    public TreeAggregationMenu(Model owner) {
        // Passes false so the superclass does not build before owner is assigned; build reads
        // owner, so initialize() has to follow the assignment.
        super(owner, false);
        this.owner = owner;
        initialize();
    }

    /**
     * Uses the items that build creates, so it must not run before the menu has been built.
     */
    public void updateForDataType(LivenessType livenessType) {
        iconItem.setLivenessType(livenessType);
        filterItem.setVisible(livenessType != LivenessType.NONE);
    }

    @Override
    protected void build(ImportContext importContext) {
        super.build(importContext);

        importContext.addItem(owner.getSummaryItem(), ImportContext.PRIORITY);
        importContext.addItem(owner.getGroupItem(), ImportContext.PRIORITY);
        // A new icon item is made on each build, and updateForDataType updates only the latest
        // one.
        iconItem = new ColorIconItem(owner.getColorIcon(), owner);
        iconItem.setIcon(FrontendUtil.defaultIcon);
        importContext.addComponent(iconItem, ImportContext.GROUP);
        filterItem = importContext.addItem(owner.getFilterLabel(), ImportContext.GROUP);
        filterItem.setVisible(owner.getLivenessType() != LivenessType.NONE);
        importContext.endGroup(ImportContext.GROUP);
    }
}
