/*
 * Defines the filter table's two columns, type and name, each with its header text, value class,
 * editor, renderer and widths. The panel returns values() as its column list, so declaration order
 * is column order and ordinal() is the column index.
 */
package com.zendeno.frontend.filter.editors;

import com.grid.tree.ColumnDefinition;
import com.grid.tree.ColumnSpec;
import com.zendeno.config.filter.FilterType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.table.TableCellEditor;

public enum FilterColumn implements ColumnSpec {
    TYPE(new ColumnDefinition()
            .name(FrontendMessages.get("type.column"))
            .type(FilterType.class)
            .editor((Class<? extends TableCellEditor>) (Class) TypeComboBoxFactory.class)
            .renderer(TypeCellRenderer.class)
            .width(100)
            .minWidth(100)),

    /**
     * No editor class is set for this column; its editor context selects the package-or-class
     * editor that FilterPanel registers for String cells.
     */
    NAME(new ColumnDefinition()
            .name(FrontendMessages.getMessage("filter.name.column"))
            .type(String.class)
            .editorContext(PackageOrClassEditor.packageOrClassContext)
            .width(400)
            .minWidth(100));

    private final ColumnDefinition definition;
    FilterColumn(ColumnDefinition definition) { this.definition = definition; }

    @Override public ColumnDefinition getColumnSpec() { return definition; }
    @Override public String toString() { return definition.getName(); }
}
