/*
 * Shows a text input dialog with an edit icon, parented to the window that contains the given
 * component.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class InputDialogs {
    
    private static final Icon EDIT_ICON = FrontendUtil.loadImage("edit_32.png");

    public static String showInput(Component componentInWindow, String title, String message, String initialValue) {
        // A component that is not a window is replaced by its enclosing window, which is null when
        // there is none.
        if (!(componentInWindow instanceof Window)) {
            componentInWindow = SwingUtilities.getAncestorOfClass(Window.class, componentInWindow);
        }
        // Short messages are padded with trailing spaces to 90 characters, giving the dialog a
        // minimum width.
        message += StringUtils.repeat(" ", 90 - message.length());
        return (String)OptionDialogs.showInputDialog(
                componentInWindow, message, title, -1,
                EDIT_ICON, null, initialValue);
    }
}
