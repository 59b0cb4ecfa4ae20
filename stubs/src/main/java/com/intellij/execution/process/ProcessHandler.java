// Stand-in for the IDE's handle on a started process, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.process;

public abstract class ProcessHandler {
    private volatile boolean terminated;

    protected abstract void destroyProcessImpl();

    public void destroyProcess() {
        destroyProcessImpl();
        terminated = true;
    }

    protected void notifyProcessTerminated(int exitCode) {
        terminated = true;
    }

    public boolean isProcessTerminated() {
        return terminated;
    }
}
