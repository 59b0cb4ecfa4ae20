/*
 * One row of the attributes tree table, holding an attribute name, its raw value and its open
 * type. Nodes passed to attach become tree children of this row. The base node is read-only: it
 * reports not editable and returns no edit record and no attribute info, and WritableAttributeNode
 * supplies those.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.jmx.Attributed;
import com.zendeno.jmx.ChildHolder;
import com.zendeno.jmx.OpenTypeValues;
import com.zendeno.jmx.OperationParam;
import com.zendeno.frontend.table.TreeRow;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

public class AttributeNode extends TreeRow implements ChildHolder<AttributeNode>, Attributed
{
	private String name;
	private Object value;
	private OpenType openType;

	public AttributeNode(String name, Object value, OpenType openType, AttributesTreeModel model)
	{
		super(null, model);
		this.name = name;
		this.value = value;
		this.openType = openType;
	}

	@Override
	public Object getValue()
	{
		// Returns the node itself; the raw attribute value comes from getValue3.
		return this;
	}

	public Object getValue3()
	{
		return value;
	}

	@Override
	public OpenType getOpenType() {
		return openType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void attach(AttributeNode node) {
		super.addChild(node);
	}
	
	public boolean isExpandable()
	{
		// A row can be expanded only once a child has been attached.
		return hasChildren();
	}

	public boolean isEditable()
	{
		return false;
	}

	/**
	 * Checks whether the given row is for the same attribute.
	 */
	@Override
	public boolean isSameRow(TreeRow other)
	{
		// Rows with equal names count as the same even if their values differ; an argument that is
		// not an AttributeNode raises ClassCastException.
		return name.equals(((AttributeNode) other).name);
	}

	public OperationParam getRecord()
	{
		return null;
	}

	public MBeanAttributeInfo getAttributeInfo()
	{
		return null;
	}

	@Override
	public String toString() {
		return OpenTypeValues.formatValue(value, openType);
	}
}
