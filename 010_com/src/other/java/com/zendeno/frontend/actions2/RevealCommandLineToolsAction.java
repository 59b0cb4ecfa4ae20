/*
 * Toolbar action with a terminal icon and its own toolbar text that, when fired, asks the
 * install4j Util API to show the bin directory reported by NativeLibDirs.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.attach.NativeLibDirs;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;
import java.awt.event.ActionEvent;

public class RevealCommandLineToolsAction extends ToolbarAction {
    public RevealCommandLineToolsAction() {
        setActionName(FrontendMessages.getMessage("reveal.command.line.tools.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("reveal.command.line.tools.description"));
        Icons.terminalIcon.applyTo(this);
        setToolbarText(FrontendMessages.getMessage("reveal.command.line.tools.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // No owner window is involved; the directory's path string goes straight to Util.showPath.
        Util.showPath(NativeLibDirs.getBinDir().getPath());
    }
}
