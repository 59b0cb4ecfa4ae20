/*
 * Toolbar action bound to one entry of an entry selection model; running it selects that entry.
 * The entry's text serves as both the action name and its tooltip.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.charts.views.base.graph.EntrySelectionModel;
import com.zendeno.shared.graph.entries.Entry;

import java.awt.event.ActionEvent;

public class SelectEntryAction extends ToolbarAction {

    private EntrySelectionModel<?,?> view;
    private Entry entry;

    public SelectEntryAction(EntrySelectionModel<?, ?> view, Entry entry) {
        super();
        this.view = view;
        this.entry = entry;

        // toString is evaluated once, so later changes to the entry's text are not reflected.
        final String entryName = entry.toString();
        setActionName(entryName);
        putValue(SHORT_DESCRIPTION, entryName);
    }

    public Entry getEntry() {
        return entry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the entry given at construction is ever selected.
        view.selectEntry(entry);
    }
}
