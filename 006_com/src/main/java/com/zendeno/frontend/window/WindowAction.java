/*
 * Menu action for closing one frame or exiting the application, chosen by identity.
 * actionPerformed checks whether this instance is the frame's closeWindowAction or its exitAction
 * and calls removeComponent or exit on the application; an instance that is neither does nothing.
 */
package com.zendeno.frontend.window;

import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class WindowAction extends AbstractAction {
    final BaseFrame window;

    public WindowAction(BaseFrame baseFrame, String title) {
        super(title);
        window = baseFrame;
    }

    public WindowAction(BaseFrame baseFrame, String title, Icon icon) {
        super(title, icon);
        window = baseFrame;
    }

    @Override
    public void actionPerformed(ActionEvent action) {
        FrontendApplication app = FrontendApplication.getInstance();

        if (this == window.closeWindowAction) {
            app.removeComponent(window, false);
        } else if (this == window.exitAction) {
            app.exit(window.getWindowHandle(), false);
        }

    }
}
