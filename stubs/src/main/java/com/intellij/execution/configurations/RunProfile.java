// Stand-in for the IDE's runnable profile, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public interface RunProfile {
    String getName();
}
