// Stand-in for the IDE's run tab descriptor, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

import javax.swing.JComponent;

public class RunContentDescriptor {
    private final ProcessHandler processHandler;
    private final JComponent component;
    private final String displayName;

    public RunContentDescriptor(ProcessHandler processHandler, JComponent component, String displayName) {
        this.processHandler = processHandler;
        this.component = component;
        this.displayName = displayName;
    }

    public ProcessHandler getProcessHandler() {
        return processHandler;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }
}
