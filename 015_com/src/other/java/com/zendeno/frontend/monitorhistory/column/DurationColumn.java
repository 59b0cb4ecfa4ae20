/*
 * Duration column that reads an event's duration as a calculated value. Its filter editor is a
 * DurationInput, kept so that updateFilter can later set the editor's resolution from the page's
 * session.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.welneria.framework.gui.filter.FilterEditor;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.ui.pages.columns.ColumnBase;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.common.DurationInput;
import com.zendeno.frontend.monitorhistory.MonitorPageBase;

public class DurationColumn extends MonitorHistoryColumn {
    private DurationInput durationInput;
    private MonitorPageBase page;

    public DurationColumn(MonitorPageBase page) {
        super("Duration");
        this.page = page;
    }

    @Override
    public Long getValue(ProfileEvent event) {
        // getValue and calculateValue both go through getDuration, so a subclass that overrides
        // that hook changes both.
        return this.getDuration(event);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected FilterEditor createFilterEditor() {
        // Stored because updateFilter works on this same input; before this runs, durationInput is
        // null.
        this.durationInput = new DurationInput();
        return this.durationInput;
    }

    @Override
    protected int getPreferredWidth() {
        return 100;
    }

    @Override
    protected int getPriority() {
        return 2;
    }

    @Override
    public ColumnBase.ValueSource getValueSource() {
        return ColumnBase.ValueSource.CALCULATE;
    }

    protected long getDuration(ProfileEvent event) {
        return event.getDuration();
    }

    public void updateFilter() {
        // Called from the table model before it receives new rows, so the filter uses the current
        // session's time resolution.
        this.durationInput.setResolution(this.page.getSession().getTimeResolution());
    }

    @Override
    protected long calculateValue(ProfileEvent event) {
        return this.getDuration(event);
    }
}
