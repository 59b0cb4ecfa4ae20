/*
 * Grid column showing the duration stored in a probed object's sums for one statistic index. Its
 * renderer has to be a TimeCellRenderer. Calling refresh reads the duration unit from the view's
 * settings for the current tab and passes it to that renderer, so the cells follow the unit chosen
 * in the settings panel.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.controlobjects.ControlObjectsView;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends StatColumn implements Refreshable
{
    private final ControlObjectsView view;

    public DurationColumn(ControlObjectsView view, int statIndex, String displayName)
	{
        super(statIndex, displayName, FrontendMessages.getMessage("duration.column"));
        this.view = view;
	}

    public Long getDuration(ProbedObject entry)
	{
		return computeTotal(entry);
	}

	@Override
	protected long computeTotal(ProbedObject entry)
	{
		return getStat(entry).getDuration();
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.DURATION;
	}

	/**
	 * Casts the base renderer, so a renderer of any other type throws ClassCastException here and
	 * in refresh.
	 */
	public TimeCellRenderer getCellRenderer()
	{
		return (TimeCellRenderer) super.getRenderer();
	}

	@Override
	public void refresh()
	{
		getCellRenderer().setUnit(view.getTrackingSource().getDurationUnit(view.getTabContainer().getCurrentTab().getSettings()));
	}

    @Override
	public TableCellRenderer getRenderer()
	{
		return getCellRenderer();
	}

    @Override
    public Object getValue(ProbedObject entry)
    {
        return getDuration(entry);
    }
}
