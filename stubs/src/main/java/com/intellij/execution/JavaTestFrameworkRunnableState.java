// Stand-in for the IDE's run state of test framework runs, which only the IntelliJ IDEA host supplies.
package com.intellij.execution;

import com.intellij.execution.configurations.JavaCommandLine;

public abstract class JavaTestFrameworkRunnableState implements JavaCommandLine {
}
