package com.welneria.framework.gui.property;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.table.model.ColumnConfig;
import com.welneria.framework.gui.table.model.ColumnDefinition;

/**
 * Order matters: PropertyTable uses VALUE.ordinal() as a view column index, so NAME must stay
 * first.
 */
public enum PropertyColumn implements ColumnDefinition {
	NAME(new ColumnConfig()
			.withTitle(Messages.getString("name.column"))
			.withType(String.class)
			.withWidth(150)),
	/**
	 * This is the only editable column.
	 */
	VALUE(new ColumnConfig()
			.withTitle(Messages.getString("value.column"))
			.withType(String.class)
			.withWidth(300)
			.withEditable(true));

	private final ColumnConfig definition;
	

	private PropertyColumn(ColumnConfig def) {
		definition=def;
	}
	
	@Override
	public ColumnConfig getConfig() {
		return definition;
	}
}
