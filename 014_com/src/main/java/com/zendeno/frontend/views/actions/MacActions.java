/*
 * Toolbar action that passes the path of the AttachPaths bin directory to Util.showPath.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class MacActions extends ToolbarAction {
    /**
     * Both icons are loaded once per class and shared by every instance.
     */
    private static final Icon terminalIcon = FrontendUtil.loadImage("terminal_16.png");
    private static final Icon terminalLargeIcon = FrontendUtil.loadImage("terminal_24.png");

    public MacActions() {
        putValue(NAME, "Reveal Command Line Tools In Finder");
        putValue(SHORT_DESCRIPTION, "Reveal the directory of the command line tools in the Finder");
        putValue(SMALL_ICON, terminalIcon);
        // "largeIcon" and "toolbarText" are plain string keys outside the javax.swing.Action
        // constants, so only code that looks them up by these strings uses them; toolbarText holds
        // two words.
        putValue("largeIcon", terminalLargeIcon);
        putValue("toolbarText", new String[]{"Reveal", "Tools"});
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Util.showPath(AttachPaths.getBinDir().getPath());
    }
}
