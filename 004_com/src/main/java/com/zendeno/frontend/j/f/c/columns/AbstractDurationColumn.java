package com.zendeno.frontend.j.f.c.columns;

import com.welneria.framework.gui.buttons.ButtonPanelBase;
import com.zendeno.backend.model.TimeScaleConfig;
import com.zendeno.backend.model.timing.TimeScale;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.monitorusage.MonitorUsageView;
import com.zendeno.frontend.views.toolbar.ColumnButtonPanel;

/**
 * Base class for all duration columns.
 */
public abstract class AbstractDurationColumn extends AbstractColumn {

    private ColumnButtonPanel model;
    private MonitorUsageView view;

    protected AbstractDurationColumn(String name, MonitorUsageView owner) {
        super(name);
        this.view = owner;
    }

    /**
     * @param timing the timing in the config
     * @return the timing to use for this column
     */
    protected abstract TimeScale timingOf(TimeScaleConfig timing);

    /** {@inheritDoc} */
    @Override
    protected ContentElement valueType() {
        // Durations use a custom content type, which is needed because their time scale changes
        // with the session.
        return ContentElement.CUSTOM;
    }

    /** {@inheritDoc} */
    @Override
    protected ButtonPanelBase createModel() {
        model = new ColumnButtonPanel();
        return model;
    }

    /** Updates the time scale of the column from the view's session. */
    public void refreshModel() {
        // model is only set in createModel, so calling this before the model exists throws a
        // NullPointerException. The session is read from the view on every call.
        model.setTimeScale(timingOf(view.getSession()));
    }
}
