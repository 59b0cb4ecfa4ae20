package com.welneria.framework.gui.table.columns;

import java.awt.Component;

/**
 * Where a value is validated: the table component and the cell.
 */
public class ValidationContext {
    private final Component component;
    private final int row;
    private final int column;

    public ValidationContext(Component component, int row, int column) {
        this.component = component;
        this.row = row;
        this.column = column;
    }

    public Component getComponent() {
        return component;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
