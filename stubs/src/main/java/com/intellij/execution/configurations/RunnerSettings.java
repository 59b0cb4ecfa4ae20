// Stand-in for the IDE's per-runner settings of a run, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public class RunnerSettings<T> {
    private final T data;
    private final RunProfile runProfile;

    public RunnerSettings(T data, RunProfile runProfile) {
        this.data = data;
        this.runProfile = runProfile;
    }

    public T getData() {
        return data;
    }

    public RunProfile getRunProfile() {
        return runProfile;
    }
}
