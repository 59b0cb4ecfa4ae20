/*
 * Toolbar action that starts a text search in a session panel's source area. Each time it fires,
 * it asks the panel for its current source area and calls find on it.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classbrowser.SessionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindAction extends ToolbarAction {
    /**
     * Static, so the icon is loaded once for the class and every instance shares it.
     */
    private static final Icon findIcon = FrontendUtil.loadImage("find_16.png");
    private SessionPanel panel;
    
    public FindAction(SessionPanel panel) {
        this.panel = panel;
        putValue(NAME, "Find text");
        putValue(SHORT_DESCRIPTION, "Find text");
        putValue(SMALL_ICON, findIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.getSourceArea().find();
    }
}
