/*
 * Builds a filter request through ReferenceFilterPanel, typed by the declared type of the selected
 * node's field.
 */
package com.zendeno.frontend.heapwalker.references.tree.actions;

import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.comm.query.requests.Request;
import com.zendeno.frontend.condition.ReferenceFilterPanel;
import com.zendeno.frontend.condition.FilterDescriber;
import com.zendeno.frontend.condition.ValueType;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.references.nodes.OutgoingReferencesView;

public class FindPathAction extends AbstractFilterAction {


    public FindPathAction(OutgoingReferencesView owner) {
        super(owner);
    }

    @Override
    protected Request runFilter(FilterDescriber filterDescriber) {
        HeapWalkerView heapWalker = getSelectedState();
        // getSelectedNode must have been set beforehand, because resolveType dereferences it.
        return ReferenceFilterPanel.buildQuery(resolveType(), getReferenceCount(heapWalker), filterDescriber, heapWalker);
    }

    /**
     * A node without a field is treated as OBJECT. Otherwise the field descriptor is mapped, and
     * an unmappable descriptor throws with the descriptor as its message.
     */
    private ValueType resolveType() {
        FieldInfo field = getSelectedNode().getField();
        ValueType type;
        if (field == null) {
            type = ValueType.OBJECT;
        } else {
            String fieldType = field.getDescriptor();
            type = ValueType.fromDescriptor(fieldType);
            if (type == null) {
                throw new RuntimeException(fieldType);
            }
        }
        return type;
    }
}
