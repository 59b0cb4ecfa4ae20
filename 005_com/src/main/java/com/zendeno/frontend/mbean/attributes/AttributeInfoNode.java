/*
 * Tree row for a top-level MBean attribute. It keeps the MBeanAttributeInfo next to the name,
 * value and open type held by ViewItem. That info is used to decide whether the row can be edited
 * and to build the OperationParam the edit dialog works on.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.telemetry2.OpenTypeFormatter;
import com.zendeno.telemetry2.OperationParam;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

public class AttributeInfoNode extends ViewItem {
	private MBeanAttributeInfo info;

	public AttributeInfoNode(MBeanAttributeInfo info, Object value, OpenType type, AttributesTreeTable table) {
		super(info.getName(), value, type, table);
		this.info = info;
	}

	public AttributesTreeTable getOwner() {
		return (AttributesTreeTable) super.getModel();
	}

	@Override
	public MBeanAttributeInfo getAttributeInfo() {
		return info;
	}

	@Override
	public boolean isEditable() {
		// All three conditions must hold: the attribute is writable, its open type is simple, and
		// the owning MBean view allows editing.
		return info.isWritable() && OpenTypeFormatter.isSimpleType(getOpenType()) && getOwner().getAttributesView().getOwner().isEditingAllowed();
	}

	@Override
	public OperationParam getDescriptor() {
		return new OperationParam(getOpenType(), info.getType(), getName(), getValue());
	}

	@Override
	public SortableTableModel2 getModel() {
		return getOwner();
	}
}
