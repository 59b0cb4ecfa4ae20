// Stand-in for the IDE's base class of editor code insight actions, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class BaseCodeInsightAction extends AnAction {
    private final boolean lookForInjectedEditor;

    protected BaseCodeInsightAction(boolean lookForInjectedEditor) {
        this.lookForInjectedEditor = lookForInjectedEditor;
    }

    protected abstract CodeInsightActionHandler getHandler();

    protected boolean isValidForLookup() {
        return false;
    }

    /** The host runs the handler on the editor, file and project of the event. */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
