/*
 * Toolbar action that copies the selected text of a session panel's source area to the clipboard.
 * Each time it fires, it asks the panel for its current source area rather than keeping one.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classbrowser.SessionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CopyAction extends ToolbarAction {
    /**
     * Static, so the icon is loaded once when the class initializes and every instance shares it.
     */
    private static final Icon copyIcon = FrontendUtil.loadImage("copy_16.png");
    private SessionPanel panel;
    
    public CopyAction(SessionPanel panel) {
        this.panel = panel;
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy selected text");
        putValue(SMALL_ICON, copyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.getSourceArea().clipboardCopy();
    }
}
