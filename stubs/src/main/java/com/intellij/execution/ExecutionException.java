// Stand-in for the IDE's run failure exception, which only the IntelliJ IDEA host supplies.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }
}
