/*
 * An inspection with no input controls and no attributes; its request carries only the context id
 * and the current object set id.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.InspectionRequest;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;

import java.util.List;

import javax.swing.JPanel;

public class EmptyInspection extends InspectionHandler {

	public EmptyInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	protected void addComponents(JPanel panel) {
	}

	@Override
	protected void addAttributes(List<Attribute> attributes) {
	}

	@Override
	public Request createRequest(int contextId) {
		// The request is built from the two ids alone, so it never depends on user input.
		return new InspectionRequest(contextId, getContext().getObjectSetId());
	}
}
