// Stand-in for the IDE's debugger process, which only the IntelliJ IDEA host supplies.
package com.intellij.debugger.engine;

public class DebugProcessImpl {
}
