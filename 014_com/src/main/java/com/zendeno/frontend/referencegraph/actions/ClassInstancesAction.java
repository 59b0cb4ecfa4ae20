/*
 * Turns the reference-graph selection into a list of class references and asks for the instances
 * of those classes. When the graph has a path selection, the reply is shown in a class-instances
 * view. The base SelectionAction supplies the stored selection, the view hooks and the choice of
 * result panel; this class only decides which nodes become class references.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ObjectIdGroup;
import com.zendeno.core.comm.heap.messages.ClassInstancesRequest;
import com.zendeno.frontend.views.details.ClassInstancesView;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassInstancesAction extends SelectionAction {
    public ClassInstancesAction(PathToGcView view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Collection<BaseTreeModel> selection = getSelection();
        // Returning before super.actionPerformed means an empty or unset selection never begins a
        // view action.
        if (selection == null || selection.size() == 0)
            return;

        super.actionPerformed(e);

        List<ClassRef> classIds = new ArrayList<ClassRef>();

        // Each group node adds one reference per id it holds, each tagged INSTANCE. A node whose
        // kind is CLASS adds one reference built from its class data. Every other node is skipped,
        // so the list can end up empty.
        for (BaseTreeModel p : selection)
            if (p instanceof ObjectIdGroup)
                ((ObjectIdGroup)p).getIds().forEach(id ->
                    classIds.add(new ClassRef(HeapObjectType.INSTANCE, id))
                );
            else if (p.getKind() == HeapObjectType.CLASS)
                classIds.add(new ClassRef(p.getClassData().getInstanceKind(), p.getClassData().getClassId()));

        ClassInstancesRequest request = new ClassInstancesRequest(0, classIds, false);
        // createResult yields this class's ClassInstancesView when the graph has a path selection,
        // and the generic instance panel otherwise.
        getContext().request(request, createResult());
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new ClassInstancesView(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Instances of Selected java.lang.Class Objects";
    }
}
