package com.zendeno.integrations.idea.attach;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

/**
 * The menu action that opens the {@link AttachDialog} for the project of the event.
 */
class AttachMenuAction extends AnAction {
    private final AttachAction owner;

    AttachMenuAction(AttachAction owner, String text, String description, Icon icon) {
        super(text, description, icon);
        this.owner = owner;
    }

    public void actionPerformed(AnActionEvent e) {
        AttachAction.invokeShowAttachDialog(owner, e);
    }
}
