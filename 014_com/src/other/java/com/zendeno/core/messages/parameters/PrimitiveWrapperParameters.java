/*
 * Parameters for the DUPLICATE_PRIMITIVE_WRAPPERS inspection. The constructor fixes that type, and
 * the caller supplies a single TypeKind value, which getWrappers returns.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.calltree.TypeKind;

public class PrimitiveWrapperParameters extends BaseInspectionParameters
{

	private TypeKind wrappers;

	public PrimitiveWrapperParameters(int requestId, TypeKind wrappers)
	{
		super(requestId, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
		this.wrappers = wrappers;
	}

	public TypeKind getWrappers()
	{
		return wrappers;
	}
}
