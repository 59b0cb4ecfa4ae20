/*
 * Defines the two columns of a property table: a name column 150 wide and a 300-wide editable
 * value column. Each constant carries its ColumnInfo, built once with a localized title.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.table.columns.ColumnInfo;

public enum PropertyColumn implements ColumnDefinition {
	NAME(new ColumnInfo()
			.title(Messages.getString("name.column"))
			.type(String.class)
			.width(150)),
	/**
	 * The only editable column; PropertyItem.setValue throws for any other.
	 */
	VALUE(new ColumnInfo()
			.title(Messages.getString("value.column"))
			.type(String.class)
			.width(300)
			.editable(true));

	private final ColumnInfo definition;
	

	private PropertyColumn(ColumnInfo def) {
		definition=def;
	}
	
	@Override
	public ColumnInfo getColumnInfo() {
		return definition;
	}
}
