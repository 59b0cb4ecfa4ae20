// Stand-in for the IDE's type-to-find in tables, which only the IntelliJ IDEA host supplies.
package com.intellij.ui;

import javax.swing.JTable;

public class TableSpeedSearch {
    private final JTable table;
    private boolean clearSearchOnNavigateNoMatch;

    public TableSpeedSearch(JTable table) {
        this.table = table;
    }

    public void setClearSearchOnNavigateNoMatch(boolean clear) {
        clearSearchOnNavigateNoMatch = clear;
    }
}
