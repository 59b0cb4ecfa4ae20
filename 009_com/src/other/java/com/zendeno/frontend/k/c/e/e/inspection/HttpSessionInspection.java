/*
 * Needs no input and adds no attributes. It requests instances derived from a fixed class name
 * over the current object set, using the same request type that ClassNameInspection builds from
 * the user's choice.
 */
package com.zendeno.frontend.k.c.e.e.inspection;

import com.zendeno.core.comm.heapwalker.request.Request;
import com.zendeno.core.comm.heapwalker.request.inspection.DerivedInstancesRequest;
import com.zendeno.frontend.sections.heapwalker.objectset.InspectionContext;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.k.c.e.e.attribute.Attribute;

import java.util.List;

import javax.swing.JPanel;

public class HttpSessionInspection extends InspectionHandler {

	public HttpSessionInspection(InspectionType type, InspectionContext inspectionContext) {
		super(type, inspectionContext);
	}

	@Override
	public Request createRequest(int contextId) {
		// The class name is a fixed string and is not resolved through a class descriptor, as
		// ClassNameInspection does.
		return new DerivedInstancesRequest(contextId, getContext().getObjectSetId(), "javax.servlet.http.HttpSession");
	}

	@Override
	protected void addComponents(JPanel panel) {
	}

	@Override
	protected void addAttributes(List<Attribute> attributes) {
	}

}
