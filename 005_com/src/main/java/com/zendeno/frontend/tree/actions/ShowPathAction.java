/*
 * Turns the selected path in the outgoing-references tree into a query request. A session from a
 * PHD agent gets an alert instead. The selection type comes from the signature of the field
 * selected in the tree panel and defaults to object when no field is selected.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.request.params.QueryRequest;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heap.walker.references.TreePanel;
import com.zendeno.frontend.views.heap.walker.references.selection.ResultFactory;
import com.zendeno.frontend.views.heap.walker.references.selection.SelectionType;
import com.zendeno.frontend.views.heap.walker.references.selection.TreeSelection;
import com.zendeno.frontend.graph.tree.OutgoingReferencesView;

public class ShowPathAction extends TreeNodeAction {

    public ShowPathAction(OutgoingReferencesView context) {
        super(context);
    }

    @Override
    protected QueryRequest createData(TreeSelection selection) {
        DescriptionContext context = getDescriptionContext();
        EventBus eventBus = ((FrontendContext)context.getFrontend()).getEventBus();
        // Returning null tells the caller to open nothing. The alert is only shown while the event
        // bus is open, so with a closed bus the normal request is built.
        if (eventBus.isOpen() && eventBus.getAgentType() == AgentType.PHD) {
            DialogUtil.showAlert(context, HeapWalkerMessages.getString("not.supported.for.phd.alert"), HeapWalkerMessages.getString("not.supported.for.phd.message"), 2);
            return null;
        }
        return ResultFactory.create(getSelectionType(), getObjectIndex(context), selection, context);
    }

    private SelectionType getSelectionType() {
        SelectionType selection;
        TreePanel panel = getIconSize();
        FieldDescriptor field = panel.getSelectedField();
        if (field != null) {
            String componentType = field.getSignature();
            // A signature that SelectionType does not recognise aborts with a RuntimeException
            // whose message is that signature, instead of falling back to OBJECT.
            selection = SelectionType.fromString(componentType);
            if (selection == null) {
                throw new RuntimeException(componentType);
            }
        } else {
            selection = SelectionType.OBJECT;
        }
        return selection;
    }

}
