/*
 * Base table model for rows that are NameCounter objects. The name column shows each row's name
 * and the value column its count, while the total and secondary values are zero. indexOfName finds
 * rows by name, which TableViewBase uses to reselect a row after a reload. isHidden hides rows
 * whose names the owning frame's session control reports as hidden.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.chart.options.UnitFamily;
import com.zendeno.core.model.NameCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.gui.base.panels.ValueMetric;

/**
 *  base model for tables that map NameCounter to columns
 */
public abstract class RowModelBase extends AbstractMetricTableModel {

    private static final int NAME_COLUMN_WIDTH = 400;
    private static final int VALUE_COLUMN_WIDTH = 200;

    private TableViewBase parentView;
    private ValueMetric leftMetric;
    private ValueMetric rightMetric;

    public RowModelBase(TableViewBase parentView, ValueMetric leftMetric, ValueMetric rightMetric) {
        super(parentView, false);

        this.parentView = parentView;
        this.leftMetric = leftMetric;
        this.rightMetric = rightMetric;
    }

    @Override
    protected UnitFamily getLeftUnit() {
        return null;
    }

    @Override
    protected UnitFamily getRightUnit() {
        return null;
    }

    /**
     * get the name of the item in a model row
     */
    public String getItemName(int modelRow) {
        // Subclasses whose rows aren't NameCounter, such as ClassRowModel, override this;
        // otherwise the cast fails.
        return ((NameCounter) getRow(modelRow)).getName();
    }

    /**
     * get model row with a given name
     * @return -1 if not found
     */
    public int indexOfName(String key) {
        // This is a linear scan from the top. If names repeat, the first match wins. If item names
        // are non-null, a null key matches nothing and returns -1.
        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            if (getItemName(i).equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected ValueMetric getLeftMetric() {
        return leftMetric;
    }

    @Override
    protected ValueMetric getRightMetric() {
        return rightMetric;
    }

    @Override
    protected boolean isHidden(Object obj) {
        // This goes through getRowName, so a subclass's own naming also decides hiding. The parent
        // view's frame must be a FrontendFrame.
        return ((FrontendFrame) parentView.getFrame()).getSessionControl().isRowHidden(getRowName(obj));
    }

    @Override
    protected String getRowName(Object obj) {
        return ((NameCounter) obj).getName();
    }

    @Override
    protected long getSelfValue(Object obj) {
        return ((NameCounter) obj).getCount();
    }

    @Override
    protected long getTotalValue(Object obj) {
        return 0;
    }

    @Override
    protected long getSecondaryValue(Object obj) {
        return 0;
    }

    @Override
    protected int getColumnWidth(int index) {
        // Gives the name column a width of 400 and the value column 200; every other index uses
        // the superclass width.
        switch (index) {
            case 0:
               return NAME_COLUMN_WIDTH;
            case 1:
                return VALUE_COLUMN_WIDTH;
        }
        return super.getColumnWidth(index);
    }

    @Override
    protected String getValueHeader() {
        return leftMetric.toString();
    }

    @Override
    protected String getTotalHeader() {
        // The total header stays Size, while getTotalValue returns 0 for every row.
        return "Size";
    }

}
