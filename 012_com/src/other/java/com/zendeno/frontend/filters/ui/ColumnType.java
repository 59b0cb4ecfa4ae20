/*
 * Defines the two columns of the filter table, a type column and a class-or-package name column,
 * each as a ColumnDefinition with header, widths, and a renderer or editor context.
 */
package com.zendeno.frontend.filters.ui;

import com.grid.tree.ColumnDefinition;
import com.grid.tree.ColumnSpec;

public enum ColumnType implements ColumnSpec {
    /**
     * Declaration order makes TYPE ordinal 0 and NAME ordinal 1, the same values as
     * FilterItemRow's TYPE_COLUMN and NAME_COLUMN.
     */
    TYPE(new ColumnDefinition()
            .setName("Type")
            .setRenderer(FilterTypeRenderer.class)
            .setPreferredWidth(100)
            .setMinWidth(100)
    ),

    NAME(new ColumnDefinition()
            .setName("Class or Package")
            .setType(String.class)
            .setEditorContext(PackageOrClassEditor.PACKAGE_OR_CLASS)
            .setPreferredWidth(400)
            .setMinWidth(100)
    );

    private ColumnDefinition descriptor;

    private ColumnType(ColumnDefinition descriptor) {
        this.descriptor = descriptor;
    }

    public ColumnDefinition getColumnSpec() {
        return descriptor;
    }

    public String toString() {
        return descriptor.getName();
    }
}
