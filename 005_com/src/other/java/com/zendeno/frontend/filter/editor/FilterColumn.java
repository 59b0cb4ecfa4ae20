/*
 * Defines the two columns of the filter editor grid; each carries a ColumnConfig with its title,
 * value type, editor and widths. TYPE edits FilterRuleType values through ProfileTypeEditor and
 * draws them with ProfileTypeCellRenderer. NAME edits strings in the package editor context, and
 * GroupNode replaces that context for group rows.
 */
package com.zendeno.frontend.filter.editor;

import com.welneria.framework.gui.grid.table.ColumnConfig;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.filter.FilterRuleType;

import javax.swing.table.TableCellEditor;

public enum FilterColumn implements ColumnDef {
    TYPE(new ColumnConfig()
            .setTitle(FrontendMessages.getMessage("type.column"))
            .setValueType(FilterRuleType.class)
            .setEditor((Class<? extends TableCellEditor>) (Class) ProfileTypeEditor.class)
            .setRenderer(ProfileTypeCellRenderer.class)
            .setPreferredWidth(100)
            .setMinWidth(100)),
    NAME(new ColumnConfig()
            .setTitle(FrontendMessages.getMessage("filter.name.column"))
            .setValueType(String.class)
            .setEditorContext(PackageOrClassEditor.PACKAGE_CONTEXT)
            .setPreferredWidth(400)
            .setMinWidth(100))
    ;

    private final ColumnConfig definition;

    private FilterColumn(ColumnConfig definition) {
        this.definition = definition;
    }

    @Override
    public ColumnConfig getConfig() {
        return definition;
    }

    @Override
    public String toString() {
        return definition.getTitle();
    }
}
