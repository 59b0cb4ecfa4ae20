/*
 * Package table model that keeps all of RowModelBase's NameCounter handling and changes only the
 * name column header.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.gui.base.panels.ValueMetric;

/**
 *  model for table with fully qualified packages
 */
public class PackageRowModel extends RowModelBase {

    public PackageRowModel(PackagesTableView owner, ValueMetric left, ValueMetric right) {
        super(owner, left, right);
    }

    @Override
    protected String getNameHeader() {
        return "Package";
    }
}
