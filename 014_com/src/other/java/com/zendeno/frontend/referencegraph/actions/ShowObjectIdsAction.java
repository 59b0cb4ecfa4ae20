/*
 * Switches the display of object ids in the reference graph on or off, then posts a filter event
 * and saves the profiler configuration after each change.
 */
package com.zendeno.frontend.referencegraph.actions;

import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.views.heapwalker.panels.referencegraph.PathToGcView;
import com.zendeno.settings.FilterEvent;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowObjectIdsAction extends AbstractAction {
    private PathToGcView view;
    private ButtonModel toggleModel;

    public ShowObjectIdsAction(PathToGcView view) {
        this.view = view;
        // The toggle state lives in this model, so a button must share it for the action to see
        // the checked state.
        toggleModel = new JToggleButton.ToggleButtonModel();
        putValue(Action.NAME, "Show Object IDs");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    public ButtonModel getToggleModel() {
        return toggleModel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The new state is read from the shared model, not from the event.
        boolean showObjectIds = toggleModel.isSelected();
        view.setShowObjectIds(showObjectIds);
        // The filter event is posted through the owner panel only after the view has been updated.
        view.getPanel().getOwner().postEvent(new FilterEvent(this, ""));
        ProfilerConfig.getInstance().saveAsync();
    }
}
