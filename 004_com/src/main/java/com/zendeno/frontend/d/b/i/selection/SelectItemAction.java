package com.zendeno.frontend.d.b.i.selection;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.common.monitor.chart.ChartType;
import com.zendeno.frontend.display.base.graph.TypedElement;

import java.awt.event.ActionEvent;

/**
 * An action which selects a specific item for a given {@link TypedElement}.
 */
public class SelectItemAction extends ToolbarAction
{
    private TypedElement<?,?> owner;
    private ChartType item;

    /**
     * Creates a new action which selects the given item for the given owner.
     * 
     * @param owner a non-null owner
     * @param item a non-null item
     */
    public SelectItemAction(TypedElement<?,?> owner, ChartType item)
    {
        this.owner = owner;
        this.item = item;

        // The item's string form serves as both the menu name and the tooltip.
        String name = item.toString();
        
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
    }
    
    /**
     * Returns the item which will be selected.
     * 
     * @return a non-null item
     */
    public ChartType getItem()
    {
        return item;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Delegates to the owner, so the action itself keeps no record of which item is currently
        // selected.
        owner.selectType(item);
    }
}
