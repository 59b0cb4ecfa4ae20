/*
 * Sends an include-keys request for the first selected id in the snapshot's heap dump and shows
 * the result in an include-keys view. When the includeKeys flag is set, a yes/no dialog asks
 * first, and only a yes answer turns the memory-heavy option on. The same value is copied to the
 * result view so that the view matches the request that was sent.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.core.protocol.requests.heap.IncludeKeysRequest;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.ResultView;
import com.zendeno.frontend.heap.walker.results.IncludeKeysResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Sends a request for the selected item that optionally includes keys after a confirmation.
 */
@SuppressWarnings("serial")
public class IncludeKeysAction extends AbstractSelectionAction
{
    /**
     * Set from outside through setIncludeKeys before the action runs. It is false by default,
     * which skips the confirmation dialog.
     */
    private boolean includeKeys;

    public IncludeKeysAction(GraphView host)
    {
        super(host);
    }

    public void setIncludeKeys(boolean includeKeys)
    {
        this.includeKeys = includeKeys;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);
        boolean memoryHeavy = false;
        if (includeKeys) {
            DialogOption ret = DialogUtil.showOptionDialog(getSession(),
                                       HeapWalkerMessages.getString("confirm.including.keys.alert"),
                                       HeapWalkerMessages.getString("confirm.including.keys.message"),
                                       DialogOption.YES,
                                       DialogOption.NO,
                                       JOptionPane.QUESTION_MESSAGE);
            // Any answer other than yes, for example NO, leaves the option false, but the request
            // is still sent, just with that option off.
            memoryHeavy = ret.isYes();
        }
        IncludeKeysRequest msg = new IncludeKeysRequest(getSnapshot().getHeapDump().getId(),
                                      getSelectedIds().longIterator().nextLong(),
                                      memoryHeavy,
                                      true);
        ResultView resultView = createResultView();
        // When the host has no history, createResultView returns a SelectionResultView instead, so
        // the cast is guarded by this type check.
        if (resultView instanceof IncludeKeysResultView) {
            ((IncludeKeysResultView)resultView).setIncludeKeys(memoryHeavy);
        }
        getSession().execute(msg, resultView);
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new IncludeKeysResultView(history, getSnapshot(), getHost().getOptions());
    }
}
