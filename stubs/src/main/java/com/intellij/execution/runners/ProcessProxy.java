// Stand-in for the IDE's proxy that controls a started JVM, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

import com.intellij.execution.process.ProcessHandler;

public interface ProcessProxy {
    void attach(ProcessHandler processHandler);
}
