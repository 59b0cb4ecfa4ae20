/*
 * Builds class nodes from the selected graph items and requests paths to those classes, showing
 * the answer in a classes result view. A super node adds one class node per entry. Any other item
 * adds one only when its node type is CLASS, and all other items are skipped. An empty or absent
 * selection returns before the inherited action runs.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.core.graph.ClassNode;
import com.zendeno.core.graph.NodeType;
import com.zendeno.core.graph.Selectable;
import com.zendeno.core.graph.SuperNode;
import com.zendeno.core.protocol.requests.heap.ClassesPathsRequest;
import com.zendeno.frontend.heap.walker.results.ClassesResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Show paths to items of a class, represented by {@link SuperNode} instances.
 */
@SuppressWarnings("serial")
public class ClassesAction extends AbstractSelectionAction
{
    public ClassesAction(GraphView host)
    {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<Selectable> selection = getSelection();
        if (selection == null || selection.isEmpty()) {
            return;
        }
        super.actionPerformed(e);
        List<ClassNode> classNodes = new ArrayList<>();
        // Unlike ClassAction, which sends class ids, this sends whole class entries, and it checks
        // the node type directly instead of asking a type provider.
        for (Selectable ssi : selection) {
            if (ssi instanceof SuperNode) {
                SuperNode superNode = (SuperNode)ssi;
                superNode.getEntries().forEach(pair -> classNodes.add(new ClassNode(pair)));
            }
            else {
                if (ssi.getType() == NodeType.CLASS) {
                    classNodes.add(new ClassNode(ssi.getClassEntry()));
                }
            }
        }
        ClassesPathsRequest msg = new ClassesPathsRequest(0, classNodes, false);
        getSession().execute(msg, createResultView());
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new ClassesResultView(history, getSnapshot(), getHost().getOptions());
    }
}
