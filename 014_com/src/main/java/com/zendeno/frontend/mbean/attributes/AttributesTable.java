/*
 * Filter button for the attributes table, tied to the attributes key and the mbean_attributes
 * style. It offers no filter states, because getStates returns an empty array.
 */
package com.zendeno.frontend.mbean.attributes;

import com.welneria.framework.gui.ComponentStyle;
import com.zendeno.frontend.table.ColumnFilterButton;
import com.zendeno.frontend.ui.FilterItem;

public class AttributesTable extends ColumnFilterButton<FilterItem, AttributeNode>
{
	public AttributesTable(MBeanAttributesPanel panel)
	{
		super(panel);
	}

	@Override
	protected ComponentStyle getStyle() {
		return ComponentStyle.of("mbean_attributes");
	}

	@Override
	public String getKey() {
		return AttributesAction.ATTRIBUTES_KEY;
	}

	@Override
	protected FilterItem[] getStates() {
		return new FilterItem[0];
	}
}
