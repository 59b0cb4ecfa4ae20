/*
 * Parameters for the WEAKLY_REFERENCED inspection. The type is fixed, while the caller supplies a
 * set of weak reference types and a ReferencedObjectsType that goes to the parent. toString shows
 * only the set, not the parent's referenced objects type.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.calltree.WeakReferenceType;

import java.util.EnumSet;

public class HeapDumpWeakRefParameters extends HeapDumpReferenceParameters
{

	private EnumSet<WeakReferenceType> types;

	public HeapDumpWeakRefParameters(
			int id, EnumSet<WeakReferenceType> weakReferenceTypes, ReferencedObjectsType referencedObjectsType)
	{
		super(id, InspectionType.WEAKLY_REFERENCED, referencedObjectsType);
		types = weakReferenceTypes;
	}

	public EnumSet<WeakReferenceType> getTypes()
	{
		return types;
	}

	@Override
	public String toString()
	{
		return "HeapDumpWeakRefInspectionParameters{" + "weakReferenceTypes=" + types + '}';
	}
}
