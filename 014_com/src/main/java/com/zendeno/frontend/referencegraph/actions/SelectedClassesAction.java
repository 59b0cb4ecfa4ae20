/*
 * Collects the ids of selected java.lang.Class objects and asks for their references as CLASS_ID,
 * showing the reply in a class-objects view. Group nodes are taken whole. A single node passes
 * only if the session's class lookup recognizes it as a class.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ObjectIdGroup;
import com.zendeno.core.messages.ReferenceRequest;
import com.zendeno.core.util.ids.classes.ClassLookup;
import com.zendeno.core.util.ids.sets.Collector;
import com.zendeno.core.util.ids.sets.ValueCollector;
import com.zendeno.frontend.views.details.ClassObjectsView;
import com.zendeno.frontend.views.details.ReferenceChainPanel;
import com.zendeno.frontend.pathtogc.PathSelection;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

public class SelectedClassesAction extends SelectionAction {
    public SelectedClassesAction(PathToGcView view) {
        super(view);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An empty or unset selection returns before super.actionPerformed, so no view action is
        // begun.
        Collection<BaseTreeModel> selection = getSelection();
        if (selection == null || selection.size() == 0)
            return;

        super.actionPerformed(e);

        // The class lookup comes from the heap walker's frame registry and is used only to test
        // single nodes.
        ClassLookup classLookup = getContext().getSession().getHeapWalker().getFrameRegistry().getClassLookup();
        Collector classes = new ValueCollector();
        // Group ids are added without the class test. A single node adds its address, not its
        // object id, and only when isClassOf accepts it.
        for (BaseTreeModel p : selection)
            if (p instanceof ObjectIdGroup)
                classes.addAll(((ObjectIdGroup)p).getIds());
            else if (p.isClassOf(classLookup))
                classes.add(p.getAddress());

        ReferenceRequest request = new ReferenceRequest(0, classes, ReferenceRequest.ReferenceType.CLASS_ID);
        getContext().request(request, createResult());
    }

    @Override
    protected ReferenceChainPanel buildResult(List<PathSelection> items) {
        return new ClassObjectsView(items, getHeapWalker(), getView().getGraphModel());
    }

    @Override
    protected String getDescription() {
        return "Selected java.lang.Class Objects";
    }
}
