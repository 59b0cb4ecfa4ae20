/*
 * A context action tied to one table column: the name and column go to ContextAction, and firing
 * the action asks the owning SortableTablePanel to sort by that column index.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.frontend.view.detail.popup.ContextAction;
import com.zendeno.frontend.table.SortableTablePanel;

import java.awt.event.ActionEvent;

public class SortAction
        extends ContextAction {
    private SortableTablePanel owner;

    public SortAction(SortableTablePanel owner, String name, int column) {
        super(name, column);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.sortByColumn(getColumn());
    }
}
