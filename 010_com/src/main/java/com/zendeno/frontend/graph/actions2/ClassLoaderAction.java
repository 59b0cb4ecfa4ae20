/*
 * Requests paths through a single class loader, whose id is the first id of the current selection,
 * in the snapshot's heap dump, and shows them in a class loader result view. When the selection
 * yields no ids, no request is sent. Instead, an information dialog on the frontend frame tells
 * the user that the class loader is not in the dump.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.agent.util.collections.LongIdIterator;
import com.zendeno.core.protocol.requests.heap.ClassLoaderPathsRequest;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.results.ClassLoaderResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Show paths through a given class loader.
 */
@SuppressWarnings("serial")
public class ClassLoaderAction extends AbstractSelectionAction
{
    public ClassLoaderAction(GraphView host)
    {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);
        // Only the first id is used, and any further selected items are ignored. A null selection
        // becomes an empty id list here, which leads to the dialog branch.
        LongIdIterator ids = getSelectedIds().longIterator();
        if (ids.hasNext()) {
            ClassLoaderPathsRequest msg = new ClassLoaderPathsRequest(getSnapshot().getHeapDump().getId(),
                                             ids.nextLong());
            getSession().execute(msg, createResultView());
        }
        else {
            // The owner of the heap walker panel is cast to Frontend to get its frame as the
            // dialog parent, and getText is given the English message text to use.
            Dialogs.showMessageDialog(
                    ((Frontend)getHost().getHeapWalkerPanel().getOwner()).getFrame(),
                    HeapWalkerMessages.getString("selected.class.loader.not.found.alert"),
                    HeapWalkerMessages.getText("selected.class.loader.not.found.message",
                            "The selected class loader was not found in the heap dump. " +
                            "Either the class loader has been collected when the dump was taken, " +
                            "or it was not created yet."),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new ClassLoaderResultView(history, getSnapshot(), getHost().getOptions());
    }
}
