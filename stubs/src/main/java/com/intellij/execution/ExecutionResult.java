// Stand-in for the IDE's result of starting a run, which only the IntelliJ IDEA host supplies.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;

public interface ExecutionResult {
    ProcessHandler getProcessHandler();
}
