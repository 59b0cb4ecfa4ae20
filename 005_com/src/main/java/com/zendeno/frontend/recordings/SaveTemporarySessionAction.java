/*
 * Saves the current temporary session through the frame, and the action carries a name and tooltip
 * but no icon.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SaveTemporarySessionAction extends ToolbarAction {
    private FrontendContext frame;

    public SaveTemporarySessionAction(FrontendContext frame) {
        this.frame = frame;
        setName(FrontendMessages.getMessage("save.temporary.session.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("save.temporary.session.description"));
        // The action has no toolbar button but stays usable wherever else it is shown.
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.saveTemporarySession();
    }
}
