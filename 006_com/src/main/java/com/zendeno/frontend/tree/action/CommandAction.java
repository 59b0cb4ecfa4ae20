/*
 * Action that is built with a table plus a string and an int handed to its superclass, and on each
 * trigger sets the table's delay to whatever getLevel returns.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.view.actions.SortOrderAction;
import com.zendeno.frontend.tree.AbstractSortableTreeTable;

import java.awt.event.ActionEvent;

public class CommandAction
    extends SortOrderAction
{
    private AbstractSortableTreeTable target;

    public CommandAction(AbstractSortableTreeTable ot, String t, int d)
    {
        super(t, d);
        target = ot;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        target.setDelay(getLevel());
    }
}
