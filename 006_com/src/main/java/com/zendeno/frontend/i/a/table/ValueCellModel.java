/*
 * Table model adapter that answers index 1 with a self bar whose value and scale come from the
 * root metric model; other indices go to the superclass.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;

/**
 * A table model adapter that fills the self value bar from the values of the source model.
 */
public class ValueCellModel extends TableModelAdapter
{
    public ValueCellModel(Object source, MonitorTableModel tableModel)
    {
        super(source, tableModel);
    }

    @Override
    protected Object getCellValue(int rowIndex)
    {
        if (rowIndex == 1) {
            // The bar renderer belongs to the adapted model, which is cast to
            // AbstractMetricTableModel just like the root model.
            BarCellRenderer barCellRenderer =
                getTableModel().getSelfBar();
            copyViewState(barCellRenderer, (AbstractMetricTableModel) getRootModel());
            return barCellRenderer.getBarData();
        }
        return super.getCellValue(rowIndex);
    }

    public AbstractMetricTableModel getTableModel()
    {
        return (AbstractMetricTableModel) super.getModel();
    }

    @Override
    public MonitorTableModel getModel()
    {
        return getTableModel();
    }

    protected void copyViewState(BarCellRenderer barCellRenderer, AbstractMetricTableModel abstractMetricTableModel)
    {
        // Copies the root self bar's total and maximum so that this bar is scaled like the root
        // table's bars, and takes the value from getSelfValue of getData().
        BarCellRenderer source = abstractMetricTableModel.getSelfBar();
        BarData data = barCellRenderer.getBarData();
        data.setValue(abstractMetricTableModel.getSelfValue(getData()));
        data.setVisible(true);
        barCellRenderer.setTotal(source.getTotal());
        barCellRenderer.setValues(source.getMaxValue(), 0);
    }
}
