// Stand-in for the IDE's program runner, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.runners;

public interface ProgramRunner {
    String getRunnerId();
}
