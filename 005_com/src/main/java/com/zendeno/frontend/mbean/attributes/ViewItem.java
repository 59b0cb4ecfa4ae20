/*
 * Row of the attributes tree holding a name, a raw value and its open type. It also acts as a
 * child collector, so the tree builder can nest rows under it. The base edit hooks report not
 * editable and return no descriptor or attribute info.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.telemetry2.ChildCollector;
import com.zendeno.telemetry2.NamedValue;
import com.zendeno.telemetry2.OpenTypeFormatter;
import com.zendeno.telemetry2.OperationParam;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

public class ViewItem extends ExpandableRow2 implements ChildCollector<ViewItem>, NamedValue {
	private String name;
	private Object value;
	private OpenType type;

	public ViewItem(String name, Object value, OpenType type, AttributesTreeTable table) {
		super(null, table);
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public ViewItem getSelf() {
		return this;
	}
	
	public Object getValue() {
		return value;
	}

	@Override
	public OpenType getOpenType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	public void addNode(ViewItem node) {
		super.addChild(node);
	}

	/**
	 * A row shows an expander only once children have been added to it.
	 */
	public boolean isExpandable() {
		return hasChildren();
	}

	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isSameRow(ExpandableRow2 row) {
		// Rows are matched by name alone, so two rows with equal names count as the same row; the
		// cast assumes the other row is a ViewItem.
		return name.equals(((ViewItem) row).name);
	}

	public OperationParam getDescriptor() {
		return null;
	}

	public MBeanAttributeInfo getAttributeInfo() {
		return null;
	}

	@Override
	public String toString() {
		return OpenTypeFormatter.formatValue(value, type);
	}

	@Override
	public Object getRowValue() {
		return getSelf();
	}
}
