// Stand-in for the IDE's runnable profile, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

public interface RunProfile {
    String getName();

    /** The host a run on another machine connects to; runs on this machine have none. */
    default String getHost() {
        return null;
    }
}
