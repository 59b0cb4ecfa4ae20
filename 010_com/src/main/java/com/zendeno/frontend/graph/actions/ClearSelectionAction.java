/*
 * Toolbar action that clears the selection of a display. Its label and tooltip use plural wording
 * when the display allows multiple intervals. The action starts disabled, and nothing in this
 * class enables it.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.histogram.Display;

import java.awt.event.ActionEvent;

public class ClearSelectionAction extends ToolbarAction {
    /**
     * Loaded once when the class loads and shared by every instance.
     */
    private final static ActionIcon clearIcon = DialogUtil.loadIcon("clear_selection.svg");

    private Display model;

    public ClearSelectionAction(Display model) {
        this.model = model;

        // The selection mode is read only here, so a later mode change does not update the
        // wording.
        boolean multiple = model.getSelectionMode() == Display.SelectionMode.MULTIPLE_INTERVALS;
        clearIcon.applyTo(this);
        setActionName(multiple ? FrontendMessages.getMessage("clear.selections.action") : FrontendMessages.getString("clear.selection.action"));
        putValue(SHORT_DESCRIPTION, multiple ? FrontendMessages.getMessage("clear.selections.description"): FrontendMessages.getMessage("clear.selection.description"));

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.model.clearSelection();
    }
}
