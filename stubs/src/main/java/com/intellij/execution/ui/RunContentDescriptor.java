// Stand-in for the IDE's run tab descriptor, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

import javax.swing.JComponent;

public class RunContentDescriptor {
    private final ProcessHandler processHandler;
    private final JComponent component;
    private final String displayName;

    public static final com.intellij.openapi.util.Key<RunContentDescriptor> DESCRIPTOR_KEY = com.intellij.openapi.util.Key.create("Descriptor");

    private RunnerLayoutUi runnerLayoutUi;

    public RunContentDescriptor(ProcessHandler processHandler, JComponent component, String displayName) {
        this.processHandler = processHandler;
        this.component = component;
        this.displayName = displayName;
    }

    public RunContentDescriptor(ExecutionConsole console, ProcessHandler processHandler, JComponent component, String displayName) {
        this(processHandler, component, displayName);
    }

    public RunnerLayoutUi getRunnerLayoutUi() {
        return runnerLayoutUi;
    }

    public void setRunnerLayoutUi(RunnerLayoutUi runnerLayoutUi) {
        this.runnerLayoutUi = runnerLayoutUi;
    }

    public boolean isContentReuseProhibited() {
        return false;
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
