/*
 * Toolbar toggle base that passes its selected state to a LogScaleHost each time it fires.
 * Subclasses supply the name and tooltip text, and the icon is Dialogs.blankIcon.
 */
package com.zendeno.frontend.timeline.selection.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.graph.chart.LogScaleHost;

import java.awt.event.ActionEvent;

public abstract class LogScaleToggle extends ToolbarAction {
    private LogScaleHost host;

    public LogScaleToggle(LogScaleHost host) {
        this.host = host;
        // The abstract getters are called from this constructor, so subclass overrides run before
        // the subclass's own fields are initialized.
        setName4(newToggleButton());
        putValue(SHORT_DESCRIPTION, getDescription());
        putValue(SMALL_ICON, Dialogs.blankIcon);
    }

    protected abstract String getDescription();

    protected abstract String newToggleButton();

    @Override
    public void actionPerformed(ActionEvent e) {
        host.applyLogScale(isSelected());
    }
}
