// Stand-in for the IDE's environment of a run, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunnerSettings;

public class ExecutionEnvironment {
    private final RunnerSettings runnerSettings;

    public ExecutionEnvironment(RunnerSettings runnerSettings) {
        this.runnerSettings = runnerSettings;
    }

    public RunnerSettings getRunnerSettings() {
        return runnerSettings;
    }
}
