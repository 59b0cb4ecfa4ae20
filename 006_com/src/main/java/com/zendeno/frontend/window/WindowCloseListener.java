/*
 * Routes a frame's native close request to FrontendApplication.removeComponent(window, false), the
 * same call the Close Window action makes; finishInit installs it after turning off default close
 * handling.
 */
package com.zendeno.frontend.window;

import com.zendeno.frontend.FrontendApplication;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
    final BaseFrame window;

    WindowCloseListener(BaseFrame baseFrame) {
        window = baseFrame;
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        FrontendApplication.getInstance().removeComponent(this.window, false);
    }
}
