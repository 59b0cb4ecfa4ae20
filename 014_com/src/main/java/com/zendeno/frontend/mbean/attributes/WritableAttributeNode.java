/*
 * Attribute row backed by an MBeanAttributeInfo and named after it. It is editable only when the
 * attribute is writable, its open type is editable and the browser tree is enabled. For the edit
 * dialog, it builds an OperationParam record from the open type, the declared type, the name and
 * the current value.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.jmx.OpenTypeValues;
import com.zendeno.jmx.OperationParam;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

/**
 * Attribute node that stores an MBeanAttributeInfo object and therefore can be written back to the server.
 */
public class WritableAttributeNode extends AttributeNode
{
	private MBeanAttributeInfo attributeInfo;
	
	public WritableAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType openType, AttributesTreeModel model)
	{
		// attributeInfo must be non-null, because its name is read before the field is stored.
		super(attributeInfo.getName(), value, openType, model);
		this.attributeInfo = attributeInfo;
	}

	@Override
	public AttributesTreeModel getModel()
	{
		return (AttributesTreeModel) super.getModel();
	}

	@Override
	public MBeanAttributeInfo getAttributeInfo()
	{
		return attributeInfo;
	}

	@Override
	public boolean isEditable()
	{
		return attributeInfo.isWritable() && OpenTypeValues.isEditableType(getOpenType()) && getModel().getPanel().getBrowser().isTreeEnabled();
	}
	
	@Override
	public OperationParam getRecord()
	{
		// A new record is built on each call, so edits in the dialog never change this node's
		// stored value.
		return new OperationParam(getOpenType(), attributeInfo.getType(), getName(), getValue3());
	}
}
