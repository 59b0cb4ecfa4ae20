/*
 * Builds a value-filter query for the selected reference chain through ValueFilterDialog. The
 * value type is taken from the PathSearchRequest's type filter. Open PHD snapshots are refused
 * with a message.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.zendeno.core.agent.AgentType;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.filter.value.ValueFilterDialog;
import com.zendeno.frontend.filter.value.ValueType;
import com.zendeno.frontend.views.heapwalker.graph.heap.references.ReferenceView;

public class CheckedReferencesAction extends BaseObjectAction
{
	public CheckedReferencesAction(ReferenceView owner)
	{
		super(owner);
	}

	@Override
	protected EvaluationRequest createQuery(FilterDescriber path)
	{
		HeapWalkerView walker = getWalker();

		ProfilingController controller = ((SessionFrame)walker.getSessionSource()).getController();
		// Returning null here makes the base action skip showing any result.
		if (controller.isSnapshotOpen() && controller.getMode() == AgentType.PHD) {
			IconLoader.showMessage(walker, "Not supported for PHD", "This functionality does not work for PHD snapshots.", 2);
			return null;
		}

		// The dialog gets the value type, the current object-set depth, the selected path and the
		// walker.
		return ValueFilterDialog.createFilter(getValueType(), getLevel(walker), path, walker);
	}

	private ValueType getValueType()
	{
		ValueType type;

		// getView() must have been set before this runs. No type filter means plain object values.
		// Otherwise the field's signature is mapped through ValueType.fromTypeCode, and an unknown
		// code is thrown as a RuntimeException carrying that signature.
		FieldDescriptor typeFilter = getView().getTypeFilter();
		if (typeFilter == null) {
			type = ValueType.OBJECT;
		} else {
			String valueType = typeFilter.getSignature();
			type = ValueType.fromTypeCode(valueType);
			if (type == null) {
				throw new RuntimeException(valueType);
			}
		}
		return type;
	}
}
