/*
 * Collects class ids from the selected graph items and asks the session for paths to those
 * classes, showing the answer in a class result view. A super node adds the class id of each of
 * its entries. Any other item adds its own class id only when the session's type provider says it
 * is a class. An empty or absent selection does nothing at all.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.agent.util.collections.LongIdList;
import com.zendeno.agent.util.collections.LongIds;
import com.zendeno.core.graph.Selectable;
import com.zendeno.core.graph.SuperNode;
import com.zendeno.core.protocol.requests.heap.PathsRequest;
import com.zendeno.frontend.TypeProvider;
import com.zendeno.frontend.heap.walker.results.ClassResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

/**
 * Show paths to items of a class, represented by {@link Selectable} instances.
 */
@SuppressWarnings("serial")
public class ClassAction extends AbstractSelectionAction
{
    public ClassAction(GraphView host)
    {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<Selectable> selection = getSelection();
        // Returning here also skips host.beforeAction and the inherited action, so an empty
        // selection leaves the host untouched.
        if (selection == null || selection.isEmpty()) {
            return;
        }
        super.actionPerformed(e);
        TypeProvider typeProvider = getSession().getContext().getSessionPanel().getTypeProvider();
        LongIds ids = new LongIdList();
        for (Selectable selected : selection) {
            // A super node groups several entries, so one class id per entry is added; for
            // example, a super node with three entries adds three ids.
            if (selected instanceof SuperNode) {
                SuperNode superNode = (SuperNode)selected;
                superNode.getEntries().forEach(pair -> ids.add(pair.getClassId()));
            }
            else {
                if (selected.isClass(typeProvider)) {
                    ids.add(selected.getClassId());
                }
            }
        }
        PathsRequest msg = new PathsRequest(0, ids, PathsRequest.IdKind.CLASS_ID);
        getSession().execute(msg, createResultView());
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new ClassResultView(history, getSnapshot(), getHost().getOptions());
    }
}
