/*
 * Duration column for phase pause rows, drawn as bars by a BarCellRenderer in time units. For both
 * display and sorting, each row's duration is divided by 1000. getValue hands back the renderer's
 * BarStats object after setting its value, and the Swing TableColumn is looked up through the
 * owning PhasesTableModel. The renderer's total and scale are set from outside by
 * PhasesTableModel.setRows.
 */
package com.zendeno.frontend.phase.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnProvider;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.phase.view.PhasesTableModel;
import com.zendeno.frontend.table.bar.BarCellRenderer;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PhaseDurationColumn extends PhaseColumn implements ColumnProvider
{

    private final PhasesTableModel model;

    public PhaseDurationColumn(PhasesTableModel model)
    {
        super(FrontendMessages.getMessage("duration.column"));
        this.model = model;
    }

    @Override
    public Object getValue(PhasePause row)
    {
        // The same BarStats object comes back on every call and only its value changes, so a
        // caller that holds it across rows sees just the last value set.
        BarCellRenderer.BarStats values = getRenderer().getValues();
        values.setValue(toSeconds(row));
        return values;
    }

    @Override
    public int compare(PhasePause row1, PhasePause row2)
    {
        return Longs.compare(toSeconds(row1), toSeconds(row2));
    }

    private long toSeconds(PhasePause row)
    {
        return row.getDuration() / 1000;
    }

    @Override
    public ColumnType getType()
    {
        return ColumnType.CUSTOM;
    }

    protected BarCellRenderer createRenderer()
    {
        return new BarCellRenderer(this, StatisticsUnit.TIME);
    }

    public BarCellRenderer getRenderer()
    {
        return (BarCellRenderer) super.getCellRenderer();
    }

    @Override
    public TableColumn getColumn()
    {
        return model.getTableColumn(this);
    }

    @Override
    protected int getDefaultWidth()
    {
        return 250;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer()
    {
        return createRenderer();
    }

    @Override
    public TableCellRenderer getCellRenderer()
    {
        return getRenderer();
    }

}
