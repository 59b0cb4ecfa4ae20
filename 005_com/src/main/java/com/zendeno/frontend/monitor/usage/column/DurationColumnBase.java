/*
 * Base for table columns that show a time. Each refresh asks the subclass which TimeScale to take
 * from the owning view's monitor statistics settings, and applies it as the unit of the column's
 * TimeCellRenderer.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.frontend.monitor.usage.UsageView;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.view.settings.MonitorStatisticsSettings;
import com.zendeno.display.units.TimeScale;

import javax.swing.table.TableCellRenderer;

public abstract class DurationColumnBase extends BaseColumn implements Refreshable{
    private UsageView table;
    protected DurationColumnBase(String title, UsageView table) {
        super(title);
        this.table = table;
    }

    protected abstract TimeScale selectMetric(MonitorStatisticsSettings settings);

    @Override
    public ColumnType getType() {
        return ColumnType.DURATION;
    }

    public TimeCellRenderer getRenderer() {
        return (TimeCellRenderer) super.getCellRenderer();
    }

    @Override
    public void refresh() {
        getRenderer().setUnit(selectMetric(table.getSettings()));
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return getRenderer();
    }
}
