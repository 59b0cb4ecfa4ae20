// Stand-in for the IDE's state of a run about to start, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;

public interface RunProfileState {
    ExecutionResult execute(Executor executor, ProgramRunner runner) throws ExecutionException;

    RunnerSettings getRunnerSettings();
}
