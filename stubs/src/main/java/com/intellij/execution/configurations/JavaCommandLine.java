// Stand-in for the IDE's run state that starts a JVM, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

public interface JavaCommandLine {
    JavaParameters getJavaParameters() throws ExecutionException;
}
