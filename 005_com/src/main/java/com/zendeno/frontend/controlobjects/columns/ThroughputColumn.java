/*
 * Grid column showing the byte total stored in a probed object's sums for one statistic index. Its
 * renderer has to be a SizeCellRenderer. Calling refresh reads the throughput unit from the view's
 * settings for the current tab and sets it on that renderer, so the cells follow the chosen unit.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.display.SizeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.controlobjects.ControlObjectsView;

import javax.swing.table.TableCellRenderer;

public class ThroughputColumn extends StatColumn implements Refreshable
{
    private final ControlObjectsView view;

    public ThroughputColumn(ControlObjectsView view, int statIndex, String displayName)
	{
        super(statIndex, displayName, ProbeMessages.getString("throughput.column"));
        this.view = view;
	}

    public Long getThroughput(ProbedObject entry)
	{
		return computeTotal(entry);
	}

	@Override
	protected long computeTotal(ProbedObject entry)
	{
		return getStat(entry).getBytes();
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.THROUGHPUT;
	}

	/**
	 * Casts the base renderer, so a renderer of any other type throws ClassCastException here and
	 * in refresh.
	 */
	public SizeCellRenderer getCellRenderer()
	{
		return (SizeCellRenderer) super.getRenderer();
	}

	@Override
	public void refresh()
	{
		getCellRenderer().setUnitMode(view.getTrackingSource().getThroughputUnit(view.getTabContainer().getCurrentTab().getSettings()));
	}

    @Override
	public TableCellRenderer getRenderer()
	{
		return getCellRenderer();
	}

    @Override
    public Object getValue(ProbedObject entry)
    {
        return getThroughput(entry);
    }
}
