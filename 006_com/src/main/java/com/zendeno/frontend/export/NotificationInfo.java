/*
 * Holds a status notice: a title, an optional toolbar action and an icon, none of which change
 * after construction. SplitCardPanel.refreshCard shows the title and turns the action, when there
 * is one, into a button.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.ToolbarAction;

import javax.swing.Icon;

public class NotificationInfo {
    private String title;
    private ToolbarAction action;
    private Icon icon;

    public NotificationInfo(String str, ToolbarAction action2, Icon icon2) {
        title = str;
        action = action2;
        icon = icon2;
    }

    public String getTitle() {
        return title;
    }

    public ToolbarAction getAction() {
        return action;
    }

    public Icon getIcon() {
        return icon;
    }
}
