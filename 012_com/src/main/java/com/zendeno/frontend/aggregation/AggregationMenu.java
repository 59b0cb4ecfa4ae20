/*
 * Builds the menu for an aggregation panel by adding that panel's actions after the sort menu the
 * superclass builds. Every action is read from the panel through its getters, so the panel must
 * have created its actions before build runs.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.view.detail.menu.ImportContext;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.view.detail.table.action.CollapseAction;
import com.zendeno.frontend.view.detail.table.action.ExpandAction;

public class AggregationMenu extends SortMenuBuilder {
    public AggregationMenu(AggregationPanel panel) {
        this(panel, true);
    }

    /**
     * The initialize flag lets a subclass delay initialize() until its own fields are set; the
     * public constructor passes true and builds at once.
     */
    protected AggregationMenu(AggregationPanel panel, boolean initialize) {
        super(panel);
        if (initialize) {
            initialize();
        }
    }

    @Override
    protected void build(ImportContext importContext) {
        super.build(importContext);

        AggregationPanel panel = (AggregationPanel)getPanel();
        ExpandAction expandAction = panel.getExpandAction();
        CollapseAction collapseAction = panel.getCollapseAction();

        // Export and properties are placed by priority, ten apart, so properties follows export.
        importContext.addItem(panel.getExportAction(), ImportContext.PRIORITY);
        importContext.addItem(panel.getPropertiesAction(), ImportContext.PRIORITY + 10);

        // The endGroup calls split the GROUP items into an expand/collapse batch and a
        // tree-expand/show-all batch.
        importContext.endGroup(ImportContext.GROUP);

        importContext.addItem(expandAction, ImportContext.GROUP);
        importContext.addItem(collapseAction, ImportContext.GROUP);
        importContext.endGroup(ImportContext.GROUP);

        importContext.addItem(panel.getTreeExpandButton(), ImportContext.GROUP);
        importContext.addItem(panel.getShowAllAction(), ImportContext.GROUP);
        importContext.endGroup(ImportContext.GROUP);
    }
}
