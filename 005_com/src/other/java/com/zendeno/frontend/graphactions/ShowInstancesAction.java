/*
 * Turns the selected heap items into class entries and asks the panel to list their instances,
 * using an instances description for the result. An empty or null selection returns at once,
 * before the inherited disposal.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.comm.request.params.InstancesRequest;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.description.InstancesDescription;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShowInstancesAction extends SelectionAction
{
    public ShowInstancesAction(AbstractReferencesView context)
    {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Collection<HeapItem> items = getSelection();
        if (items == null || items.size() == 0) {
            return;
        }
        super.actionPerformed(e);

        List<ClassData> classes = new ArrayList<>();
        for (HeapItem item : items) {
            // Every id of a Sourced item becomes an INSTANCE entry. A plain item is used only when
            // its type is CLASS, and then its descriptor supplies both type and id. All other
            // items are skipped. For example, a Sourced item with ids 3 and 5 plus a class item
            // with id 8 gives three entries.
            if (item instanceof Sourced) {
                ((Sourced)item).getIds().forEach(
                    id -> classes.add(new ClassData(HeapObjectType.INSTANCE, id))
                );
            } else if (item.getType() == HeapObjectType.CLASS) {
                classes.add(new ClassData(item.getDescriptor().getObjectType(), item.getDescriptor().getId()));
            }
        }
        // As in ShowClassAction, the step argument is 0 rather than the current step's id.
        InstancesRequest request = new InstancesRequest(0, classes, false);
        getPanel().execute(request, createResultView());
    }

    @Override
    protected ReferenceChainSection createView(List<SelectedNode> selectedNodes)
    {
        return new InstancesDescription(selectedNodes, getModel(), getContext().getViewModel());
    }
}
