/*
 * Inspection parameters that add a ReferencedObjectsType to a caller-chosen grouping. toString
 * prints only that type, whose own toString gives its label, e.g. Retained for
 * TRANSITIVE_RETAINED.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

public class HeapDumpReferenceParameters extends BaseInspectionParameters
{

	private ReferencedObjectsType type;

	public HeapDumpReferenceParameters(int id, InspectionType grouping, ReferencedObjectsType type)
	{
		super(id, grouping);
		this.type = type;
	}

	public ReferencedObjectsType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "HeapDumpReferenceInspectionParameters{" + "referencedObjectsType=" + type + '}';
	}
}
