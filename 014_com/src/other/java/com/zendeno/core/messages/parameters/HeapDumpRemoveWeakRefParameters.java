/*
 * Parameters for the REMOVE_WEAKLY_REFERENCED inspection, whose type the constructor fixes,
 * carrying a set of WeakReferenceType values. The set is stored as passed and listed by toString
 * after weakReferenceTypes=.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;
import com.zendeno.core.calltree.WeakReferenceType;

import java.util.EnumSet;

public class HeapDumpRemoveWeakRefParameters extends BaseInspectionParameters
{

	private EnumSet<WeakReferenceType> types;

	public HeapDumpRemoveWeakRefParameters(int id, EnumSet<WeakReferenceType> weakReferenceTypes)
	{
		super(id, InspectionType.REMOVE_WEAKLY_REFERENCED);
		types = weakReferenceTypes;
	}

	public EnumSet<WeakReferenceType> getTypes()
	{
		return types;
	}

	@Override
	public String toString()
	{
		return "HeapDumpRemoveWeakRefInspectionParameters{" + "weakReferenceTypes=" + types + '}';
	}
}
