// Stand-in for the IDE's table component, which only the IntelliJ IDEA host supplies.
package com.intellij.ui.table;

import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    private final StatusText emptyText = new StatusText(this);

    public JBTable() {
    }

    public JBTable(TableModel model) {
        super(model);
    }

    public StatusText getEmptyText() {
        return emptyText;
    }
}
