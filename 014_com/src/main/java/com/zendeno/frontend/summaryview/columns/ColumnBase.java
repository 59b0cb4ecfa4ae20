/*
 * Base for summary-table columns over ObjectStats. It holds the table model, through which columns
 * read values and reach the session frame via the model's owner.
 */
package com.zendeno.frontend.summaryview.columns;

import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

public abstract class ColumnBase extends ColumnDefinition<ObjectStats>
{
    private CountSizeTableModel model;

    protected ColumnBase(String name, CountSizeTableModel model)
    {
        super(name);
        this.model = model;
        // The model is stored before initialize() runs, so code reached from it can use
        // getModel().
        initialize();
    }

    @Override
    protected boolean shouldInit()
    {
        return false;
    }

    protected SessionFrame getApp()
    {
        return (SessionFrame) model.getOwner().getFrame();
    }

    protected CountSizeTableModel getModel()
    {
        return model;
    }
}
