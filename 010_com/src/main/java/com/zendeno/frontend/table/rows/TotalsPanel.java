/*
 * Panel that lists each column's name beside the sum of that column's long values over an
 * aggregate's rows. The constructor builds one value label per column, in column order. update
 * fills those labels by index, so the labels and columns must stay aligned. clear blanks every
 * value.
 */
package com.zendeno.frontend.table.rows;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.agent.util.collections.LongArrayList;
import com.zendeno.agent.util.collections.LongList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.table.Aggregatable;
import com.zendeno.frontend.view.table.TotalsDisplay;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

public class TotalsPanel<T> extends JPanel implements TotalsDisplay
{

    private final List<ColumnDefinition<T>> columns;
    private final List<JLabel> labels;
    private final JTable table;

    public TotalsPanel(List<ColumnDefinition<T>> columns)
    {
        this.columns = columns;
        labels = new ArrayList<>();
        // This JTable is never added to the panel; it is only handed to formatValue.
        table = new JTable();
        // The layout defines two columns, so with wrap each name and value pair fills one line.
        setLayout(new MigLayout("insets 5 5 10 0, wrap", "[]2*para[grow]"));
        // skip leaves the name column empty, so the heading sits above the values, and the
        // horizontal separator below it spans both columns.
        add(GuiUtils.setBoldLabel(new JLabel(FrontendMessages.getMessage("total.row.values.label"))), "skip");
        add(new JSeparator(0), "spanx, grow");
        for(ColumnDefinition column : columns)
        {
            add(GuiUtils.setBoldLabel(new JLabel(column.getDisplayName())));
            JLabel label = new JLabel();
            labels.add(label);
            add(label);
        }

    }

    @Override
    public void update(Aggregatable aggregate)
    {
        // The aggregate must be an AggregateKey, because any other type fails this cast.
        List rows = ((AggregateKey)aggregate).getRows();
        int size = columns.size();
        // One running sum per column, each starting at zero, so an aggregate with no rows shows
        // the formatted 0 in every label.
        LongList sums = new LongArrayList(size);
        for(int i = 0; i < size; i++)
        {
            sums.add(0L);
        }

        for(Object row : rows)
        {
            for(int i = 0; i < size; i++)
            {
                ColumnDefinition column = columns.get(i);
                // Each row adds its value to each column's sum; for example, rows holding 4 and 6
                // in column i leave sum i at 10.
                sums.set(i, sums.get(i) + column.getLongValue(row));
            }

        }

        for(int i = 0; i < size; i++)
        {
            ColumnDefinition column = columns.get(i);
            labels.get(i).setText(column.formatValue(sums.get(i), table));
        }

    }

    @Override
    public void clear()
    {
        for(JLabel label : labels)
        {
            // Only the value texts are blanked; the column names stay.
            label.setText("");
        }

    }
}
