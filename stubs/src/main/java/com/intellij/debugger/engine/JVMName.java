// Stand-in for the IDE's JVM class name of an element, which only the IntelliJ IDEA host supplies.
package com.intellij.debugger.engine;

public interface JVMName {
    String getDisplayName(DebugProcessImpl debugProcess);
}
