/*
 * Toggle toolbar actions that pass their selected state to a histogram presenter's filter. The
 * constructor calls the abstract getters, so subclass overrides run before the subclass's own
 * fields are set and must not rely on them.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.histogram.HistogramPresenter;

import java.awt.event.ActionEvent;

public abstract class AbstractRowAction extends ToolbarAction {
    private HistogramPresenter model;

    public AbstractRowAction(HistogramPresenter model) {
        this.model = model;
        setActionName(createToggleButtonBase());
        putValue(SHORT_DESCRIPTION, getDescription());
        putValue(SMALL_ICON, Dialogs.filterIcon);
    }

    protected abstract String getDescription();

    protected abstract String createToggleButtonBase();

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each click sends the button's current selected state, so the filter turns on and off
        // with the toggle.
        model.updateFilter(isSelected());
    }

}
