package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Menu-only action: the toolbar button is hidden and no icon is set.
 */
public class SaveTemporarySessionAction extends ToolbarAction {
    private FrontendContext frame;

    public SaveTemporarySessionAction(FrontendContext frame) {
        this.frame = frame;
        setName(Messages2.getString("save.temporary.session.action"));
        putValue(Action.SHORT_DESCRIPTION, Messages2.getString("save.temporary.session.description"));
        setButtonVisible(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.saveTemporarySession();
    }
}
