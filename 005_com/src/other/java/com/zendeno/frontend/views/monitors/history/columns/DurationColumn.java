/*
 * Duration column for monitor events whose shown value, long value and time unit stay in step.
 * getValue and getLongValue both go through getDuration. refresh copies the recording time unit
 * from the MonitorStackView onto the TimeCellRenderer, and getCellRenderer returns that same
 * renderer.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.monitor.stack.MonitorStackView;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends AbstractMonitorColumn implements Refreshable {
    private MonitorStackView provider;

    public DurationColumn(MonitorStackView provider) {
        super(FrontendMessages.getString("duration.column"));
        this.provider = provider;
    }

    @Override
    public Long getValue(ProfileEvent event) {
        return this.getDuration(event);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.DURATION;
    }

    /**
     * Casts the base class renderer, so that renderer must be a TimeCellRenderer or the call
     * throws ClassCastException.
     */
    public TimeCellRenderer getRenderer() {
        return (TimeCellRenderer)super.getCellRenderer();
    }

    @Override
    protected int getDefaultWidth() {
        return 100;
    }

    @Override
    protected int getPriority() {
        return 2;
    }

    @Override
    public ColumnBase.TotalMode getTotalMode() {
        return TotalMode.CALCULATE;
    }

    /**
     * Overriding this one method changes both getValue and getLongValue together.
     */
    protected long getDuration(ProfileEvent event) {
        return event.getDuration();
    }

    /**
     * Must be called again whenever the recording time unit changes; otherwise durations keep
     * rendering in the old unit.
     */
    @Override
    public void refresh() {
        this.getRenderer().setUnit(this.provider.getRecordingConfig().getTimeUnit());
    }

    @Override
    protected long getLongValue(Object row) {
        return this.getDuration((ProfileEvent)row);
    }

    /**
     * Returns the same object as super.getCellRenderer, typed as TimeCellRenderer.
     */
    @Override
    public TableCellRenderer getCellRenderer() {
        return this.getRenderer();
    }
}
