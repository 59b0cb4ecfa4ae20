package com.zendeno.frontend.monitorusage.column;

import com.zendeno.frontend.stacktrace.DurationRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.monitor.usage.UsageStatisticsView;
import com.zendeno.model.config.AppConfig;
import com.zendeno.display.units.TimeScale;

import javax.swing.table.TableCellRenderer;

/**
 * Common things about duration columns.
 */

public abstract class DurationColumn extends MonitorColumn implements RefreshableColumn
{
/*- Member variables ----------------------------------------------------------------------------*/
    private UsageStatisticsView table;

/*- Public methods ------------------------------------------------------------------------------*/
    protected DurationColumn(String name, UsageStatisticsView table)
    {
        // The table is kept to read its current app config on refresh.
        super(name);
        this.table= table;
    }

    /**
     * Duration column type.
     *
     * @return Type.
     */
    @Override
    public ColumnType getType()
    {
        return ColumnType.DURATION;
    }

    /**
     * Get a renderer specifically hinted at an instance of DurationRenderer.
     *
     * @return Renderer.
     */
    public DurationRenderer getRenderer2()
    {
        // Assumes the superclass renderer is a DurationRenderer; any other type fails with a
        // ClassCastException.
        return (DurationRenderer)super.getRenderer();
    }

    /**
     * Update parameters according to the current config.
     */
    @Override
    public void refresh()
    {
        // Re-reads the time scale on each refresh so config changes reach the rendered durations.
        getRenderer2().setTimeScale(getDurationMetric(table.getAppConfig()));
    }

/*- Protected methods ---------------------------------------------------------------------------*/
    /**
     * Get a duration metric chosen by the subclass.
     *
     * @param config App config.
     *
     * @return Metric.
     */
    protected abstract TimeScale getDurationMetric(AppConfig config);

    @Override
    public TableCellRenderer getRenderer()
    {
        // Returns the same renderer that refresh updates with the time scale.
        return getRenderer2();
    }
}
