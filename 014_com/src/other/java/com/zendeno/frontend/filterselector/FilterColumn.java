/*
 * Defines the filter grid's two columns. Each constant carries a ColumnBuilder with its title,
 * value type, editor or renderer, and widths, and toString returns the title, which FilterRow puts
 * into its error messages.
 */
package com.zendeno.frontend.filterselector;

import com.welneria.framework.gui.list.table.ColumnBuilder;
import com.welneria.framework.gui.list.table.ListTableColumn;
import com.zendeno.filter.FilterType;

import javax.swing.table.TableCellEditor;

/**
 * Columns for individual and group filters.
 */
public enum FilterColumn implements ListTableColumn {
	TYPE(new ColumnBuilder().title("Type").type(FilterType.class)
			.editor((Class<? extends TableCellEditor>) (Class) TypeComboBoxEditor.class).renderer(TypeCellRenderer.class).width(100).minWidth(100)),
	NAME(new ColumnBuilder().title("Class or Package").type(String.class).editorContext(PackageNameEditor.PACKAGE_CONTEXT)
			.width(400).minWidth(100)),;

	private ColumnBuilder descriptor;

	FilterColumn(ColumnBuilder descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public ColumnBuilder getDescriptor() {
		return descriptor;
	}

	@Override
	public String toString() {
		return descriptor.getTitle();
	}
}
