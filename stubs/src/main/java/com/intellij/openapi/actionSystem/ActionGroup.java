// Stand-in for the IDE's action system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
    private boolean popup;

    public ActionGroup() {
    }

    public ActionGroup(String name, boolean popup) {
        super(name);
        this.popup = popup;
    }

    public ActionGroup(String name, String description, Icon icon) {
        super(name, description, icon);
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
