package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.frontend.common.export.table.TreeTable;

class ExpansionFinisher implements Runnable {

    final ExpansionLoader loader;

    ExpansionFinisher(ExpansionLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // Null rows mean loading failed, so the row is deselected and collapsed.
        if (loader.rows != null) {
            loader.fillRows();
        }
        else {
            loader.expandedRow.setSelected(false);
            TreeTable table = loader.owner.getTreeTable();
            table.expandRow(table.getRowIndex(loader.expandedRow), false);
        }
    }
}
