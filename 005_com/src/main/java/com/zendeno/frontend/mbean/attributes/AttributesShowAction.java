/*
 * Column filter menu for the attributes view, with a fixed icon name, a localized label and the
 * command name "showAttributes"; ValueView supplies it through createMenu.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.table.filter.ColumnFilterMenu;
import com.zendeno.frontend.FrontendMessages;

public class AttributesShowAction extends ColumnFilterMenu<RowType, ViewItem> {

	public AttributesShowAction(ValueView view) {
		super(view);
	}

	@Override
	public String getIconName() {
		return "mbean_attributes";
	}

	@Override
	public String getLabel() {
		return FrontendMessages.getMessage("attributes.show.label");
	}

	@Override
	public String getCommandName() {
		return "showAttributes";
	}
}
