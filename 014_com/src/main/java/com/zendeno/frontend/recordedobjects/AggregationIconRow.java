/*
 * Table row for a class reference inside an aggregation table; it behaves like AggregationRow but
 * shows the class icon.
 */
package com.zendeno.frontend.recordedobjects;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.table.SortableTableModel;

import javax.swing.Icon;

public class AggregationIconRow extends AggregationRow {

    public AggregationIconRow(ClassRef ref, SortableTableModel model) {
        super(ref, model);
    }

    @Override
    protected Icon getIcon() {
        return NodeIcons.classIcon;
    }
}
